package com.uc108.mobile.runtime;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (not a test: surefire's default includes skip it). The launch intent
 * comes from the system properties LaunchMode, LaunchPath, DynamicLibraryPath (a library there is first copied into
 * the app's data folder, where the platform installs it); logcat goes to stdout.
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
        String lib = System.getProperty("DynamicLibraryPath");
        if (lib != null && new File(lib).isFile()) { // installed in the app's data folder, as the platform does
            File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), new File(lib).getName());
            Files.copy(new File(lib).toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            lib = installed.getPath();
        }
        intent.putExtra(AppActivity.DYNAMIC_LIBRARY_PATH_STRING, lib);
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
