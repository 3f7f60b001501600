/*
 * Handles the mall's reply to the first order request and chains a second request for a mobile pay
 * order. On success it takes Data.OrderNo and adds it as certificate_no to the order's ext_args
 * JSON, plus package_sdk for channel packages. It then writes ext_args back into the caller's info
 * map as a string and passes the map to PaymentManager.createMobilePayOrder with a
 * MobilePayResponse for the same plugin. Failures reach createOrderPlugin.onFailed with the server
 * message or a parse-error text.
 */
package com.ct108.sdk.payment;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.core.ChannelConfigHelper;
import com.ct108.sdk.core.UserJsonResponse;
import com.ct108.sdk.payment.bean.MobilePayOrderInfo;
import com.ct108.sdk.payment.plugin.CreateOrderPlugin;
import com.cymevo.m.cthttp.response.BaseResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 映币移动商城请求返回
 */
public class MobileMallResponse extends UserJsonResponse {

    private Map<String, Object> info;
    private CreateOrderPlugin createOrderPlugin;

    public MobileMallResponse(CreateOrderPlugin createOrderPlugin, Map<String, Object> info) {
        this.info = info;
        this.createOrderPlugin = createOrderPlugin;
    }

    @Override
    public void onSucceed(JSONObject result, BaseResponse response) {
        // The flag is cleared before parsing, so on this success path it is reset even if the data
        // then fails to parse.
        PaymentManager.getInstance().setPreOrderUnFinish(false);
        try {
            JSONObject data = result.getJSONObject("Data");
            JSONObject extJsonObject;
            if (info.containsKey("ext_args")) {
                // Existing ext_args are parsed and extended; for example "{"a":1}" with OrderNo X
                // becomes "{"a":1,"certificate_no":"X"}". A value that is not a JSON object throws
                // JSONException and fails the order.
                extJsonObject = new JSONObject(info.get("ext_args").toString());
            } else {
                extJsonObject = new JSONObject();
            }
            extJsonObject.put("certificate_no", data.getString("OrderNo"));
            // 添加渠道包使用来源
            if(ChannelConfigHelper.getInstance().isChannelPackage()){
                String using = CT108SDKManager.getInstance().getConfigurator().getSdkUsing();
                extJsonObject.put("package_sdk", using);
            }
            info.put("ext_args", extJsonObject.toString());
            MobilePayOrderInfo mobilePayOrderInfo = new MobilePayOrderInfo(info);
            PaymentManager.getInstance().createMobilePayOrder(mobilePayOrderInfo, new MobilePayResponse(createOrderPlugin));
        } catch (JSONException e) {
            e.printStackTrace();
            createOrderPlugin.onFailed("数据解析异常");
        }
    }

    @Override
    public void onFailed(int statusCode, String msg, JSONObject result, Exception e, BaseResponse response) {
        createOrderPlugin.onFailed(msg);
    }

}
