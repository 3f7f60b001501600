// Stand-in for Alipay's client SDK class com.alipay.sdk.app.PayTask (the Alipay app and its servers are not
// here, and Maven Central's SDK lacks pay(String)). Like the real one it must be called off the main thread and
// answers "resultStatus={..};memo={..};result={..}". As a billing stand-in it answers unpaid (6001, cancelled)
// unless a test's own call set another status for the next payment.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

public class PayTask {

    private static volatile String nextResultStatus;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** 测试用：下一次 pay() 返回的 resultStatus（只用一次）。 */
    public static void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    public String pay(String orderInfo) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("PayTask.pay must not run on the main thread");
        }
        String status;
        if (TextUtils.isEmpty(orderInfo) || activity == null) {
            status = "4001";
        } else {
            status = nextResultStatus == null ? "6001" : nextResultStatus;
        }
        nextResultStatus = null;
        String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
        return "resultStatus={" + status + "};memo={" + memoOf(status) + "};result={" + result + "}";
    }

    /** 本机没有支付宝客户端，也就没有已登录的账户。 */
    public boolean checkAccountIfExist() {
        return false;
    }

    private static String memoOf(String status) {
        switch (status) {
        case "9000":
            return "";
        case "8000":
            return "正在处理中";
        case "6001":
            return "用户中途取消";
        case "4001":
            return "订单参数错误";
        default:
            return "订单支付失败";
        }
    }
}
