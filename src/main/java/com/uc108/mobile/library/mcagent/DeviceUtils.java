package com.uc108.mobile.library.mcagent;

import android.os.Build;

/**
 * The device facts the runtime checks (EGL config choice).
 */
public class DeviceUtils {

    public static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }
}
