/*
 * Starts an Alipay payment from server-issued order fields and reports the result back through the
 * base class. startPay raises needSendBroadcast and calls createOrder, which builds the signed
 * order string and runs PayTask.pay on a worker thread. The raw result returns as a message to
 * mHandler, which maps the status to a result code. When createOrder runs with the flag false, as
 * it can from aliCallBack, it instead registers payResultReceiver and opens AliPayMethodActivity,
 * and the receiver hands that activity's result to onPayed.
 */
package com.ct108.sdk.pay.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.ct108.sdk.identity.listener.MCallBack;
import com.ct108.sdk.payment.PaymentManager;
import com.ct108.sdk.payment.common.PayCenter;
import com.ct108.sdk.payment.common.PayMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AlipayMethod extends PayMethod {

    /**
     * Set by startPay and cleared after a result is broadcast. While it is true, createOrder pays
     * on a worker thread and results go out through sendBroadcast; otherwise they go through the
     * activity and onPayed.
     */
    private boolean needSendBroadcast = false;
    /**
     * Message.what codes that tell mHandler whether msg.obj holds a pay result map or an
     * account-check boolean.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    public AlipayMethod(Context context, PayCenter.PayResponse payResponse) {
        super(context, payResponse);
    }

    /**
     * The base class gets aliCallBack here, so a successful callback re-enters createOrder with
     * the callback's data.
     */
    @Override
    public MCallBack onPayedCallback() {
        return aliCallBack;
    }

    /**
     * Queries the account on a new thread and posts the boolean to mHandler as SDK_CHECK_FLAG;
     * context must be an Activity or the cast throws ClassCastException.
     */
    public void check() {
        Runnable checkRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask((Activity) context);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();

                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };

        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();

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

    /**
     * Entry point for a direct payment: raising the flag before createOrder selects the
     * worker-thread route and broadcast reporting.
     */
    @Override
    public void startPay(HashMap<String, Object> data) {
        needSendBroadcast = true;
        createOrder(data);
    }

    @Override
    protected Map<String, Object> addAdditionalData(
            Map<String, Object> orderInfo) {
        // Tags the order with the pay-way version from PaymentManager and this method's operation
        // name.
        orderInfo.put("Way_Version_No",
                PaymentManager.getInstance().getPayWayInfo().getVersion());
        orderInfo.put("Way_Op", getWayOpName());
        return orderInfo;
    }

    @Override
    public String getWayOpName() {
        return "way_wap_alipay_secure";
    }

    /**
     * Reads the three res_client fields, normalizes their encoding, joins them into one order
     * string and starts payment by the route that needSendBroadcast selects.
     */
    private void createOrder(HashMap<String, Object> data) {
        Log.e("Alipay", data.toString());
        String res_client_content = (String) data.get("res_client_content");
        String res_client_sign_type = (String) data.get("res_client_sign_type");
        String res_client_sign = (String) data.get("res_client_sign");
        try {
            // On the broadcast route all three fields are URL-encoded first, and the content is
            // then decoded straight back. The content therefore ends unchanged while sign and sign
            // type stay encoded; for example, a sign "x+y/" becomes "x%2By%2F". A null field
            // throws NullPointerException here.
            if (needSendBroadcast) {
                res_client_content = URLEncoder.encode(res_client_content,
                        "utf-8");
                res_client_sign_type = URLEncoder.encode(res_client_sign_type,
                        "utf-8");
                res_client_sign = URLEncoder
                        .encode(res_client_sign, "utf-8");
            }
            // On the activity route only this decode runs, so percent-encoded content is decoded
            // while the sign fields are used as given.
            res_client_content = URLDecoder.decode(res_client_content, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            // The failure is reported as -1 on the current route, and the flag is cleared so later
            // results go through onPayed.
            if (needSendBroadcast) {
                sendBroadcast(-1, "安全验证失败", data);
                needSendBroadcast = false;
            } else {
                onPayed(-1, "安全验证失败", data);
            }
            return;
        }
        // Example: content a=1, sign S and type T give a=1&sign="S"&sign_type="T", the quoted form
        // passed to PayTask.pay or to the activity.
        String orderInfo = res_client_content + "&sign=\"" + res_client_sign
                + "\"" + "&sign_type=\"" + res_client_sign_type + "\"";
        // order_no must be present; a missing key throws NullPointerException from toString.
        String order_no = data.get("order_no").toString();
        Log.d("Alipay", "pid:" + android.os.Process.myPid());
        Log.d("Alipay", context.toString());
        Log.d("Alipay", "ORDER_INFO:" + orderInfo);
        Log.d("Alipay", "ORDER_NO:" + order_no);
        if (needSendBroadcast) {
            // 在子线程中调用支付接口
            final Runnable payRunnable = new AliPayRunnable(orderInfo, order_no);

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else {
            // Registering before launching AliPayMethodActivity gives a result sent by that
            // activity a listener; the receiver unregisters itself after one result.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(context.getPackageName() + ".payresult");
            // 只收本应用发出的结果：发送方须持有 <包名>.permission.PAY_RESULT（签名级权限）
            context.registerReceiver(payResultReceiver, intentFilter,
                    context.getPackageName() + ".permission.PAY_RESULT", null);
            Intent intent = new Intent(context, AliPayMethodActivity.class);
            intent.putExtra("ORDER_INFO", orderInfo);
            intent.putExtra("ORDER_NO", order_no);
            context.startActivity(intent);
        }
    }

    /**
     * Any non-zero result is reported as -1 with the given message. Zero means the order data
     * arrived, and createOrder continues with it.
     */
    private MCallBack aliCallBack = new MCallBack() {
        @Override
        public void onCompleted(int result, String msg,
                HashMap<String, Object> data) {
            if (result != 0) {
                onPayed(-1, msg, data);
            } else {
                createOrder(data);
            }
        }
    };

    /**
     * Forwards the result code (default -1), the message and the serializable "user" map to
     * onPayed, then unregisters, so each registration handles one result.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Alipay", "pid:" + android.os.Process.myPid());
            int resultCode = intent.getIntExtra("resultCode", -1);
            String msg = intent.getStringExtra("msg");
            HashMap<String, Object> data = (HashMap<String, Object>) intent
                    .getExtras().getSerializable("user");
            Log.d("Alipay", "resultCode:" + resultCode);
            Log.d("Alipay", "msg:" + msg);
            onPayed(resultCode, msg, data);
            context.unregisterReceiver(payResultReceiver);
        }
    };

    /**
     * Carries the order string and order number into the worker thread, then posts the raw pay
     * result with the order number as an SDK_PAY_FLAG message.
     */
    private final class AliPayRunnable implements Runnable {

        private final String orderInfo;
        private final String orderNo;

        private AliPayRunnable(String orderInfo, String orderNo) {
            this.orderInfo = orderInfo;
            this.orderNo = orderNo;
        }

        @Override
        public void run() {
            Log.d("Alipay", context.toString());
            PayTask aliPayTask = new PayTask((Activity) context);
            String result = aliPayTask.pay(orderInfo);
            HashMap<String, Object> mapData = new HashMap<String, Object>();
            mapData.put("order_no", orderNo);
            mapData.put("result", result);
            Message msg = new Message();
            msg.obj = mapData;
            msg.what = SDK_PAY_FLAG;

            mHandler.sendMessage(msg);
            Log.d("Alipay", result);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * pay results are handled on that thread; constructing on a thread without a Looper throws.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SDK_PAY_FLAG: {
                HashMap<String, Object> mapData = (HashMap<String, Object>) msg.obj;
                PayResult payResult = new PayResult(
                        (String) mapData.get("result"));
                // Status mapping: 9000 gives 0, 6001 gives -4, 8000 gives -2 and anything else
                // gives -1. For example, status 6001 on the broadcast route sends -4 with the
                // cancel message and clears the flag, while on the other route it calls
                // onPayed(-4, ...).
                String resultStatus = payResult.getResultStatus();
                Log.d("Alipay", "payResult : " + payResult.toString());
                Log.d("Alipay", "resultStatus : " + resultStatus);
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    if (needSendBroadcast) {
                        sendBroadcast(0, "支付成功", mapData);
                        needSendBroadcast = false;
                    } else {
                        onPayed(0, "", mapData);
                    }
                } else {
                    if (TextUtils.equals(resultStatus, "6001")) {
                        if (needSendBroadcast) {
                            sendBroadcast(-4, "支付取消", mapData);
                            needSendBroadcast = false;
                        } else {
                            onPayed(-4, "支付取消", mapData);
                        }
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        if (needSendBroadcast) {
                            sendBroadcast(-2, "支付结果确认中",
                                    mapData);
                            needSendBroadcast = false;
                        } else {
                            Log.e("Alipay", "支付结果确认中");
                            onPayed(-2, "支付结果确认中", mapData);
                        }
                    } else {
                        // 其他值判断为支付失败
                        if (needSendBroadcast) {
                            sendBroadcast(-1, "支付失败", mapData);
                            needSendBroadcast = false;
                        } else {
                            Log.e("Alipay", "支付失败");
                            onPayed(-1, "支付失败", mapData);
                        }
                    }
                }
                break;
            }
            // Account-check results are only logged; nothing else reads them.
            case SDK_CHECK_FLAG: {
                Log.d("Alipay", "检查结果是 : " + msg.obj);
                break;
            }
            default:
                break;
            }
        };
    };
}
