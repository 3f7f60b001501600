/*
 * Runs one payment for the order text passed in the intent, then maps the payment SDK's status to
 * the SDK's result codes and broadcasts them with the order number before closing.
 */
package com.ct108.sdk.pay.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.ct108.sdk.payment.common.PayMethod;

import java.util.HashMap;

/**
 * 用支付宝支付 ORDER_INFO 的订单，结果通过 <包名>.payresult 广播交给 AlipayMethod。
 */
public class AliPayMethodActivity extends Activity {

    private static final String TAG = "Alipay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String orderInfo = getIntent().getStringExtra("ORDER_INFO");
        final String orderNo = getIntent().getStringExtra("ORDER_NO");
        Log.d(TAG, "ORDER_NO:" + orderNo);
        // 在子线程中调用支付接口
        new Thread(new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the payment finishes, which is why it cannot run on the
                // main thread.
                PayTask aliPayTask = new PayTask(AliPayMethodActivity.this);
                final String result = aliPayTask.pay(orderInfo);
                Log.d(TAG, result);
                // The result is handed back to the UI thread so the broadcast and finish both run
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPayResult(orderNo, result);
                    }
                });
            }
        }).start();
    }

    private void onPayResult(String orderNo, String result) {
        HashMap<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("order_no", orderNo);
        mapData.put("result", result);
        // A null or unparsable result gives a null status, which matches none of the cases below
        // and is reported as failure -1.
        String resultStatus = new PayResult(result).getResultStatus();
        int resultCode;
        String msg;
        // 判断resultStatus 为9000则代表支付成功
        if (TextUtils.equals(resultStatus, "9000")) {
            resultCode = 0;
            msg = "支付成功";
        } else if (TextUtils.equals(resultStatus, "6001")) {
            // Cancellation is reported as -4 and a pending confirmation as -2, keeping both apart
            // from failure -1.
            resultCode = -4;
            msg = "支付取消";
        } else if (TextUtils.equals(resultStatus, "8000")) {
            resultCode = -2;
            msg = "支付结果确认中";
        } else {
            // 其他值判断为支付失败
            resultCode = -1;
            msg = "支付失败";
        }
        PayMethod.sendPayResultBroadcast(this, resultCode, msg, mapData);
        finish();
    }
}
