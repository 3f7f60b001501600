/*
 * Base class for JSON listeners of pay requests: it sorts each reply into onSucceed or onFailed by
 * its result_code, which subclasses implement.
 */
package com.ct108.sdk.payment;

import com.ct108.sdk.R;
import com.ct108.sdk.util.StringUtil;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;

import org.json.JSONObject;

/**
 * 充值请求返回基类
 */
public abstract class NewPayJsonResponse implements BaseListener.Listener<JSONObject> {

    public NewPayJsonResponse() {
    }

    public abstract void onSucceed(JSONObject result, BaseResponse response);

    public abstract void onFailed(int statusCode, String msg, JSONObject result, BaseResponse response);

    @Override
    public void onSuccess(JSONObject result, BaseResponse response) {
        // A missing result_code defaults to -1 and gets the generic request-failed text, and 0
        // goes to onSucceed. Any other code uses result_message, or the default text when it is
        // absent, as for code 3 without a message.
        int resultCode = result.optInt("result_code", -1);
        if (0 == resultCode) {
            onSucceed(result, response);
        } else if (-1 == resultCode) {
            onFailed(resultCode, StringUtil.getString(R.string.REQUEST_FAILED), result, response);
        } else {
            String msg = "充值失败，请稍后再试。";
            if (result.has("result_message")) {
                msg = result.optString("result_message");
            }

            onFailed(resultCode, msg, result, response);
        }
    }

    @Override
    public void onError(int errorCode, Exception e, BaseResponse response) {
        // Only error code -1 is forwarded, with a null result; other codes produce no callback.
        if (errorCode == -1) {
            onFailed(-1, e.toString(), null, response);
        }
    }
}
