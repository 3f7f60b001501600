package com.uc108.mobile.library.mcagent;

import android.app.Activity;

import com.ct108.sdk.CT108SDKManager;
import com.uc108.mobile.ctstatistics.CtStatistics;

import java.util.Hashtable;

import org.cocos2dx.plugin.InterfaceAnalytics;

/**
 * The runtime's agent between the game's activity and the SDK: starts the SDK, hands it the
 * activity's lifecycle, and gives the game its plugins once the engine is up.
 */
public class MCAgent {

    private static IPluginCallback sPluginCallback;

    /** The analytics plugin: its events go to the statistics service. */
    private static final InterfaceAnalytics sAnalytics = new InterfaceAnalytics() {
        @Override
        public void logEvent(String eventId, Hashtable<String, String> paramMap) {
            CtStatistics.customEvent(eventId, 0, paramMap);
        }
    };

    /** Starts the SDK for this activity (its one start call). */
    public static void init(Activity activity) {
        CT108SDKManager.getInstance().init(activity);
    }

    /** The engine is starting: keeps what the activity offers until the engine's GL is up. */
    public static void readyCocos(IPluginCallback callback) {
        sPluginCallback = callback;
    }

    /** The engine's GL is up (a surface was accepted): the analytics plugin is ready. */
    public static void nativeReady() {
        if (sPluginCallback != null) {
            sPluginCallback.onPluginReady(sAnalytics);
        }
    }

    /** Runs work on the game's GL thread. */
    public static void runOnGLThread(Runnable r) {
        if (sPluginCallback != null) {
            sPluginCallback.runOnGLThread(r);
        }
    }

    public static void showLoadingDialog() {
        if (sPluginCallback != null) {
            sPluginCallback.onShowLoadingDialog();
        }
    }

    public static void destroyLoadingDialog() {
        if (sPluginCallback != null) {
            sPluginCallback.onDestroyLoadingDialog();
        }
    }

    /** Ends the game's engine. */
    public static void endCocos() {
        if (sPluginCallback != null) {
            sPluginCallback.endCocos();
        }
    }

    public static void onResume(Activity activity) {
        CT108SDKManager.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        CT108SDKManager.getInstance().onPause(activity);
    }

    /** The game's activity is gone: its callback with it. */
    public static void onDestroy(Activity activity) {
        sPluginCallback = null;
        CT108SDKManager.getInstance().onDestroy(activity);
    }
}
