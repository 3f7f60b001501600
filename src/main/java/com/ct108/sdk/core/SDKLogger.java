/*
 * Writes debug, info and warning messages under one log tag; String.valueOf makes a null message
 * log as "null".
 */
package com.ct108.sdk.core;

import android.util.Log;

/**
 * SDK日志
 */
public class SDKLogger {

    private static final String TAG = "CT108SDK";

    private SDKLogger() {
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
