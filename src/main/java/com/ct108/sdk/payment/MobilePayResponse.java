/*
 * Turns the reply to the create-order request into the order map that the plugin expects. On
 * success it reads the data object and starts the map with order_no, which is "" when absent.
 * PaymentManager.parserExtInfo then adds the remaining fields, and the map is handed to the
 * plugin. Parse errors and null values report a failure with a message instead.
 */
package com.ct108.sdk.payment;

import com.ct108.sdk.payment.plugin.CreateOrderPlugin;
import com.cymevo.m.cthttp.response.BaseResponse;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建订单请求返回处理
 */
public class MobilePayResponse extends NewPayJsonResponse {

    private CreateOrderPlugin mCreateOrderPlugin;

    public MobilePayResponse(CreateOrderPlugin createOrderPlugin) {
        mCreateOrderPlugin = createOrderPlugin;
    }

    @Override
    public void onSucceed(JSONObject result, BaseResponse response) {
        try {
            JSONObject orderObject = result.getJSONObject("data");
            HashMap<String, Object> tmpHashMap = new HashMap<>();
            tmpHashMap.put("order_no", orderObject.optString("order_no"));
            // parserExtInfo fills tmpHashMap in place, and the plugin receives the map only after
            // that call returns.
            PaymentManager.getInstance().parserExtInfo(orderObject, tmpHashMap);
            mCreateOrderPlugin.onSuccess(tmpHashMap);
        } catch (JSONException e) {
            e.printStackTrace();
            mCreateOrderPlugin.onFailed("数据解析异常");
        } catch (NullPointerException e) {
            e.printStackTrace();
            mCreateOrderPlugin.onFailed("返回数据为空");
        }

    }

    @Override
    public void onFailed(int statusCode, String msg, JSONObject result, BaseResponse response) {
        mCreateOrderPlugin.onFailed(msg);
    }

}
