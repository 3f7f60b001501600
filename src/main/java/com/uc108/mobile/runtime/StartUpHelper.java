package com.uc108.mobile.runtime;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.uc108.mobile.ctstatistics.CtStatistics;

import java.io.File;
import java.util.HashMap;

/**
 * Start-up of a standalone game: a splash (branding) over the window while the engine library is
 * checked and the engine starts, and the start-up statistics.
 */
public class StartUpHelper {
    private static final String TAG = "StartUpHelper";

    public interface IBranding {
        void onCompletion();
    }

    public interface ICocosLib {
        void onReady();
    }

    private final Activity activity;
    private final int launchMode;
    private TextView brandingView;
    private IBranding branding;

    public StartUpHelper(Activity activity, int launchMode) {
        this.activity = activity;
        this.launchMode = launchMode;
    }

    /** Shows the splash (the app's name) over the window's content; callback is told once the engine is up. */
    public void showBranding(IBranding callback) {
        branding = callback;
        if (brandingView == null) {
            brandingView = new TextView(activity);
            brandingView.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
            brandingView.setTextColor(Color.WHITE);
            brandingView.setBackgroundColor(Color.BLACK);
            brandingView.setGravity(Gravity.CENTER);
            brandingView.setClickable(true);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(brandingView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismissBranding() {
        if (brandingView != null) {
            ((ViewGroup) brandingView.getParent()).removeView(brandingView);
            brandingView = null;
        }
    }

    /**
     * Checks that the engine library is there (the launch intent's DynamicLibraryPath, else the
     * bundled libgame.so) and then lets the engine start; without it the activity ends.
     */
    public void libCheck(ICocosLib cocosLib) {
        String path = activity.getIntent().getStringExtra(AppActivity.DYNAMIC_LIBRARY_PATH_STRING);
        File lib = path != null ? new File(path) : new File(System.getProperty("game.native.dir",
                activity.getApplicationInfo().nativeLibraryDir), "libgame.so");
        if (lib.isFile() && lib.canRead()) {
            cocosLib.onReady();
        } else {
            Log.e(TAG, "engine library missing: " + lib + " (launch mode " + launchMode + ")");
            dismissBranding();
            activity.finish();
        }
    }

    /** The engine is up: the branding completes once the main thread has shown the engine's view. */
    public void onBradingCompletion() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IBranding callback = branding;
                branding = null;
                if (callback != null) {
                    callback.onCompletion();
                }
            }
        });
    }

    /** One start-up log entry as a statistics event (no duration). */
    public static void customEvent(String event, HashMap<String, String> params) {
        CtStatistics.customEvent(event, 0, params);
    }
}
