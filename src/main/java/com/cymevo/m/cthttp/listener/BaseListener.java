/*
 * Turns a finished response into a callback. deliverResponse runs the subclass's parse and passes
 * the result to onSuccess. If parse throws, the call goes through deliverError with the subclass's
 * parseErrorCode instead. A null Listener makes both deliveries do nothing.
 */
package com.cymevo.m.cthttp.listener;

import com.cymevo.m.cthttp.response.BaseResponse;

/**
 * 应答处理基类：把2xx应答转换成结果交给Listener，其余情况交给Listener.onError。
 * RequestManager在主线程调用deliverResponse/deliverError。
 */
public abstract class BaseListener<T> {

    /** 网络或IO失败时的错误码 */
    public static final int ERROR_IO = -1;

    public interface Listener<T> {
        void onSuccess(T data, BaseResponse response);

        /**
         * @param code -1 网络失败；2xx以外的应答为其http状态码；其它负数见具体的BaseListener
         */
        void onError(int code, Exception e, BaseResponse response);
    }

    private final Listener<T> listener;

    protected BaseListener(Listener<T> listener) {
        this.listener = listener;
    }

    /**
     * 把应答内容转换成结果，失败时抛出异常
     */
    protected abstract T parse(BaseResponse response) throws Exception;

    /**
     * 转换失败时的错误码
     */
    protected abstract int parseErrorCode();

    public void deliverResponse(BaseResponse response) {
        T data;
        try {
            data = parse(response);
        } catch (Exception e) {
            deliverError(parseErrorCode(), e, response);
            return;
        }
        // onSuccess stays outside the try, so an exception thrown by the listener itself
        // propagates instead of being reported as a parse failure.
        if (listener != null) {
            listener.onSuccess(data, response);
        }
    }

    public void deliverError(int code, Exception e, BaseResponse response) {
        if (listener != null) {
            listener.onError(code, e, response);
        }
    }
}
