/*
 * Launches the bank card payment control for a trade number from the intent and turns its result
 * into the SDK's result codes, broadcast with the order number before the activity closes.
 */
package com.ct108.sdk.pay.union;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.core.RequestHelper;
import com.ct108.sdk.payment.common.PayMethod;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;

/**
 * 用银联支付控件支付 res_client_trade_no 的交易，结果通过 <包名>.payresult 广播发出：
 * isSendBroadcastToApp 为 false 时由 UnionPayMethod 接收，为 true 时交给应用。
 */
public class UnionPayActivity extends Activity {

    private static final String TAG = "UnionPay";
    // "00" 正式环境，"01" 测试环境（SDK配置的环境不是正式环境时）
    private static String unionPayMode() {
        return CT108SDKManager.getInstance().getConfigurator().getEnvironment() == RequestHelper.REALASE_URL
                ? "00" : "01";
    }

    private String unionOrderNo;
    private boolean isSendBroadcastToApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Extras are read before the saved-state check so that after recreation the order number
        // and flag are still available for the result.
        String tradeNo = intent.getStringExtra("res_client_trade_no");
        unionOrderNo = intent.getStringExtra("union_order_no");
        isSendBroadcastToApp = intent.getBooleanExtra("isSendBroadcastToApp", false);
        if (savedInstanceState != null) {
            // 重建时支付控件已经打开，等它的结果
            return;
        }
        // If the control cannot start, failure -1 is broadcast at once and the activity finishes
        // without waiting for a result.
        if (UPPayAssistEx.startPay(this, null, null, tradeNo, unionPayMode()) != UPPayAssistEx.PLUGIN_VALID) {
            sendPayResult(-1, "支付失败", null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String payResult = null;
        // A missing intent or missing extras leave payResult null, which falls through to failure
        // -1.
        if (data != null && data.getExtras() != null) {
            payResult = data.getExtras().getString("pay_result");
        }
        Log.d(TAG, "pay_result:" + payResult);
        // Comparison ignores case; example: "SUCCESS" gives 0, "cancel" gives -4 and "fail" gives
        // -1.
        if ("success".equalsIgnoreCase(payResult)) {
            sendPayResult(0, "支付成功", payResult);
        } else if ("cancel".equalsIgnoreCase(payResult)) {
            sendPayResult(-4, "支付取消", payResult);
        } else {
            sendPayResult(-1, "支付失败", payResult);
        }
    }

    /**
     * The raw pay_result text travels with the order number so receivers can inspect it.
     */
    private void sendPayResult(int resultCode, String msg, String payResult) {
        HashMap<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("order_no", unionOrderNo);
        mapData.put("result", payResult);
        Log.d(TAG, "isSendBroadcastToApp:" + isSendBroadcastToApp + ", resultCode:" + resultCode);
        PayMethod.sendPayResultBroadcast(this, resultCode, msg, mapData);
        finish();
    }
}
