/*
 * Reads device identifiers from Android system services: Wi-Fi MAC address, Android ID, and the
 * telephony device ID, IMSI and SIM serial. Each getter wraps its lookup in a try, logs any
 * exception under TAG and returns "". text turns a null result into "", so every getter returns a
 * non-null string.
 */
package com.uc108.mobile.mdevicebase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 设备标识；取不到（无权限、无服务、无卡）的一项为 ""
 */
public class Identification {
    private static final String TAG = "Identification";
    private final Context context;

    public Identification(Context context) {
        this.context = context;
    }

    public String getMacAddess() {
        try {
            // Fetched from the application context; a null service or null connection info also
            // yields "".
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            return info == null ? "" : text(info.getMacAddress());
        } catch (Exception e) {
            Log.w(TAG, "mac address: " + e);
            return "";
        }
    }

    public String getAndroidId() {
        try {
            return text(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            Log.w(TAG, "android id: " + e);
            return "";
        }
    }

    /**
     * Only silences lint's permission warning; a missing permission shows up as an exception at
     * run time, which the catch turns into "".
     */
    @SuppressLint("MissingPermission")
    public String getDeviceId() {
        try {
            return text(telephony().getDeviceId());
        } catch (Exception e) {
            Log.w(TAG, "device id: " + e);
            return "";
        }
    }

    @SuppressLint("MissingPermission")
    public String getImsi() {
        try {
            return text(telephony().getSubscriberId());
        } catch (Exception e) {
            Log.w(TAG, "imsi: " + e);
            return "";
        }
    }

    @SuppressLint("MissingPermission")
    public String getSimSerialNumber() {
        try {
            return text(telephony().getSimSerialNumber());
        } catch (Exception e) {
            Log.w(TAG, "sim serial number: " + e);
            return "";
        }
    }

    /**
     * May return null; the resulting NullPointerException in a getter is caught there and gives
     * "".
     */
    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
