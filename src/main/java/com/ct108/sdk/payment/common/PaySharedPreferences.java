/*
 * Stores integer payment records in one private preferences file, opened through the application
 * context so any Context passed in reaches the same file.
 */
package com.ct108.sdk.payment.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 支付模块的本地记录（例如 "PAYWAY"：上一次支付成功的支付方式 id）
 */
public class PaySharedPreferences {

    private static final String PREFERENCES_NAME = "ct108_payment";

    private PaySharedPreferences() {
    }

    /**
     * 没有记录时返回 0（0 不是任何支付方式的 id）
     */
    public static int getIntgerValue(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void setIntgerValue(Context context, String key, int value) {
        // apply() writes to disk in the background, but the new value is visible to getIntgerValue
        // at once.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
