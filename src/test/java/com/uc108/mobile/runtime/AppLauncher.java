package com.uc108.mobile.runtime;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (not a test: surefire's default includes skip it). The launch intent
 * comes from the system properties LaunchMode, LaunchPath, DynamicLibraryPath; logcat goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("LaunchMode") != null) {
            intent.putExtra(AppActivity.LAUNCH_MODE_STRING, Integer.parseInt(System.getProperty("LaunchMode")));
        }
        intent.putExtra(AppActivity.LAUNCH_PATH_STRING, System.getProperty("LaunchPath"));
        intent.putExtra(AppActivity.DYNAMIC_LIBRARY_PATH_STRING, System.getProperty("DynamicLibraryPath"));
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class, intent).setup();
        AppActivity activity = app.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content.getChildCount() > 0) { // the engine's view: a surface in the game's orientation
            boolean landscape = activity.isLandscape();
            content.getChildAt(0).layout(0, 0, landscape ? 1280 : 720, landscape ? 720 : 1280);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        app.pause().resume();
        activity.logUpload(); // what the log holds since the analytics plugin got it
        app.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200); // the GL thread's last events
        System.out.println("finishing=" + activity.isFinishing());
    }
}
