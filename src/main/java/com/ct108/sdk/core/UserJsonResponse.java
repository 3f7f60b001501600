/*
 * Adapts a raw JSON listener into success and failure callbacks decided by the response's Code
 * field.
 */
package com.ct108.sdk.core;

import com.ct108.sdk.R;
import com.ct108.sdk.util.StringUtil;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;

import org.json.JSONObject;

/**
 * 用户/商城服务器请求返回基类：应答的Code为0时成功，否则失败（Message为失败信息）
 */
public abstract class UserJsonResponse implements BaseListener.Listener<JSONObject> {

    public abstract void onSucceed(JSONObject result, BaseResponse response);

    public abstract void onFailed(int statusCode, String msg, JSONObject result, Exception e, BaseResponse response);

    @Override
    public void onSuccess(JSONObject result, BaseResponse response) {
        // 没有Code按失败处理（-1）
        int code = result.optInt("Code", -1);
        // Example: {"Code":0} succeeds; {"Code":3,"Message":"x"} fails with 3 and "x"; a body
        // without Message gives "" as the message.
        if (result.has("Code") && code == 0) {
            onSucceed(result, response);
        } else {
            onFailed(code, result.optString("Message"), result, null, response);
        }
    }

    @Override
    public void onError(int errorCode, Exception e, BaseResponse response) {
        // Transport errors pass no result body, only the exception and a localized request-failed
        // text.
        onFailed(errorCode, StringUtil.getString(R.string.REQUEST_FAILED), null, e, response);
    }
}
