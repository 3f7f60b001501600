// Stand-in for the UnionPay payment control's pay screen com.unionpay.uppay.PayActivity (the UnionPay SDK and
// its servers are not here). It answers its caller with "pay_result": as a billing stand-in "cancel" (unpaid)
// unless a test's own call set another answer for the next payment; "fail" without a trade number.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class PayActivity extends Activity {

    public static final String EXTRA_TN = "tn";
    public static final String EXTRA_MODE = "mode";

    private static volatile String nextPayResult;

    /** For tests: the answer of the next payment ("success", "fail" or "cancel"; used once). */
    public static void setNextPayResult(String payResult) {
        nextPayResult = payResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String payResult;
        if (TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_TN))) {
            payResult = "fail";
        } else {
            payResult = nextPayResult == null ? "cancel" : nextPayResult;
        }
        nextPayResult = null;
        Intent data = new Intent();
        data.putExtra("pay_result", payResult);
        setResult(RESULT_OK, data);
        finish();
    }
}
