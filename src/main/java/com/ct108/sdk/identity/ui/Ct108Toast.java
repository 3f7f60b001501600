/*
 * Thin wrappers over Toast.makeText for text or a string resource; neither one shows the toast.
 */
package com.ct108.sdk.identity.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * SDK 内统一的提示框，返回的 Toast 由调用方 show()
 */
public class Ct108Toast {

    private Ct108Toast() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
