// Stand-in for the UnionPay payment control's entry com.unionpay.UPPayAssistEx (the UnionPay SDK and its
// servers are not here). Like the real control it opens its pay screen (com.unionpay.uppay.PayActivity) for a
// result, and the caller reads "pay_result" (success / fail / cancel) in onActivityResult.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.unionpay.uppay.PayActivity;

public final class UPPayAssistEx {

    public static final int PLUGIN_VALID = 0;
    public static final int PLUGIN_NOT_FOUND = -1;
    /** The request code the pay screen's result comes back with. */
    public static final int REQUEST_CODE = 10;

    private UPPayAssistEx() {
    }

    /**
     * Opens the pay screen for the trade number (tn); mode "00" is the live system, "01" the test one.
     */
    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        if (activity == null || TextUtils.isEmpty(tn)) {
            return PLUGIN_NOT_FOUND;
        }
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra(PayActivity.EXTRA_TN, tn);
        intent.putExtra(PayActivity.EXTRA_MODE, mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return PLUGIN_VALID;
    }
}
