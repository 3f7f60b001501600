/*
 * Adapts a raw JSON listener for pay proxy calls: every parsed reply goes to onSucceed unchecked,
 * and transport errors become onFailed.
 */
package com.ct108.sdk.payment;

import com.ct108.sdk.R;
import com.ct108.sdk.util.StringUtil;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;

import org.json.JSONObject;

/**
 * 支付代理（payproxy）请求返回基类：应答一律交给onSucceed，由调用者判断data.result_code
 */
public abstract class OldPayJsonResponse implements BaseListener.Listener<JSONObject> {

    public abstract void onSucceed(JSONObject result, BaseResponse response);

    public abstract void onFailed(int statusCode, String msg);

    @Override
    public void onSuccess(JSONObject result, BaseResponse response) {
        onSucceed(result, response);
    }

    @Override
    public void onError(int errorCode, Exception e, BaseResponse response) {
        // The exception and response are dropped; only the error code and a localized
        // request-failed text reach the subclass.
        onFailed(errorCode, StringUtil.getString(R.string.REQUEST_FAILED));
    }
}
