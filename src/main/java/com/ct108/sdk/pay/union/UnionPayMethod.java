/*
 * Starts a UnionPay payment by opening UnionPayActivity with the server trade number and the order
 * number. startPay takes the direct path with needSendBroadcast true, which tells the activity to
 * broadcast its result to the app. The base-class callback path registers payResultReceiver,
 * clears the flag and launches the same activity, and the receiver passes its one result to
 * onPayed. The order number is kept in the static unionOrderNo, so all instances share it and the
 * latest start overwrites it.
 */
package com.ct108.sdk.pay.union;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.ct108.sdk.core.SDKLogger;
import com.ct108.sdk.identity.listener.MCallBack;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayMethod;

import java.util.HashMap;
import java.util.Map;

public class UnionPayMethod extends PayMethod {

    /**
     * Passed to the activity as isSendBroadcastToApp. It is set true only in startPay and false on
     * the callback path.
     */
    private boolean needSendBroadcast = false;
    /**
     * Static and public, so every instance shares one value; it stays empty until a payment
     * begins.
     */
    public static String unionOrderNo = "";


    public UnionPayMethod(Context context, PayCenter.PayResponse payResponse) {
        super(context, payResponse);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void InitInActivity(Context context) {
    }

    @Override
    public void InitInApplication(Context context) {
    }

    @Override
    protected Map<String, Object> addAdditionalData(
            Map<String, Object> orderInfo) {
        orderInfo.put("Way_Op", getWayOpName());
        return orderInfo;
    }

    @Override
    public String getWayOpName() {
        return "way_wap_unionbank_secure";
    }

    @Override
    public MCallBack onPayedCallback() {
        return unionPayCallback;
    }

    /**
     * On result 0 it registers the receiver before launching the activity, so the result has a
     * listener. Any other result is logged and reported as -1 with the given message.
     */
    private MCallBack unionPayCallback = new MCallBack() {
        @Override
        public void onCompleted(int result, String msg,
                HashMap<String, Object> data) {
            if (result == 0) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(context.getPackageName() + ".payresult");
                // 只收本应用发出的结果：发送方须持有 <包名>.permission.PAY_RESULT（签名级权限）
                context.registerReceiver(payResultReceiver, intentFilter,
                        context.getPackageName() + ".permission.PAY_RESULT", null);
                String orderInfo = (String) data.get("res_client_trade_no");
                unionOrderNo = data.get("order_no").toString();
                needSendBroadcast = false;
                startUnionPayActivity(orderInfo);
            } else {
                SDKLogger.debug(msg);
                onPayed(-1, msg, data);
            }
        }
    };

    @Override
    public void startPay(HashMap<String, Object> data) {
        needSendBroadcast = true;
        String orderInfo = (String) data.get("res_client_trade_no");
        // order_no must be present, or toString throws NullPointerException before the activity
        // starts.
        unionOrderNo = data.get("order_no").toString();
        startUnionPayActivity(orderInfo);

    }

    /**
     * Sends the trade number, the shared order number and the current flag, so the flag must be
     * set before this call.
     */
    private void startUnionPayActivity(String orderInfo) {
        Intent intent = new Intent(context, UnionPayActivity.class);
        intent.putExtra("res_client_trade_no", orderInfo);
        intent.putExtra("union_order_no", unionOrderNo);
        intent.putExtra("isSendBroadcastToApp", needSendBroadcast);
        context.startActivity(intent);
    }

    /**
     * Forwards the result code (default -1), the message and the serializable "user" map to
     * onPayed, then unregisters, so each registration handles one result.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("UnionPay", "pid:" + android.os.Process.myPid());
            int resultCode = intent.getIntExtra("resultCode", -1);
            String msg = intent.getStringExtra("msg");
            HashMap<String, Object> data = (HashMap<String, Object>) intent
                    .getExtras().getSerializable("user");
            Log.d("UnionPay", "resultCode:" + resultCode);
            Log.d("UnionPay", "msg:" + msg);
            onPayed(resultCode, msg, data);
            context.unregisterReceiver(payResultReceiver);
        }
    };
}
