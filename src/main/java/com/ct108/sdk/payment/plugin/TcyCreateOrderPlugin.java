/*
 * Creates an order through PaymentManager and turns the asynchronous reply into this plugin's
 * onSuccess or onFailed callback. Both reply paths first clear the manager's pre-order-unfinished
 * flag. A reply counts as success only when data.result_code is 1. In that case the order number,
 * plus the extension fields that PaymentManager parses from the same object, is passed on as a
 * map.
 */
package com.ct108.sdk.payment.plugin;

import com.ct108.sdk.R;
import com.ct108.sdk.payment.OldPayJsonResponse;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayMethod;
import com.ct108.sdk.util.StringUtil;
import com.cymevo.m.cthttp.response.BaseResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TcyCreateOrderPlugin extends CreateOrderPlugin {

    @Override
    public void createPluginOrder(PayMethod payMethod, final Map<String, Object> createOrderInfo) {

        PaymentManager.getInstance().createOrder(createOrderInfo, new OldPayJsonResponse() {
            @Override
            public void onSucceed(JSONObject jObject, BaseResponse baseResponse) {
                PaymentManager.getInstance().setPreOrderUnFinish(false);
                try {
                    // optJSONObject returns null when data is absent; the next line then throws
                    // NullPointerException, which is caught below and reported as empty data.
                    JSONObject resultInfo = jObject.optJSONObject("data");

                    // A missing result_code defaults to 0, so a reply without one is reported as a
                    // failure.
                    int resultCode = resultInfo.optInt("result_code", 0);
                    if (resultCode == 1) {
                        HashMap<String, Object> createOrderInfoResponse = new HashMap<String, Object>();
                        createOrderInfoResponse.put("order_no", resultInfo.optString("order_no"));
                        PaymentManager.getInstance().parserExtInfo(resultInfo, createOrderInfoResponse);
                        TcyCreateOrderPlugin.this.onSuccess(createOrderInfoResponse);

                    } else {
                        // Falls back to the localized request-failed text when the server sends no
                        // result_msg.
                        String resultMsg = resultInfo.optString("result_msg",
                                StringUtil.getString(R.string.REQUEST_FAILED));
                        TcyCreateOrderPlugin.this.onFailed(resultMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    TcyCreateOrderPlugin.this.onFailed("数据解析异常");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    TcyCreateOrderPlugin.this.onFailed("返回数据为空");
                }
            }

            @Override
            public void onFailed(int httpcode, String httpmessage) {
                PaymentManager.getInstance().setPreOrderUnFinish(false);
                // HTTP-level failures pass the HTTP message straight through; the status code is
                // dropped.
                TcyCreateOrderPlugin.this.onFailed(httpmessage);
            }
        });
    }

}
