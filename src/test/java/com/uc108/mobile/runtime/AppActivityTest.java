/*
 * Robolectric tests that start AppActivity through its launch intent and check both paths. A
 * platform launch (mode 2) starts the GL engine during setup with no branding; a standalone launch
 * (no mode) shows branding and waits for a landscape surface before analytics start. Other tests
 * check the surface size check, how lifecycle and runtime hooks reach the game and PluginWrapper,
 * and which native-library paths are accepted. Log lines read through ShadowLog serve as evidence
 * of what the native and plugin sides did.
 */
package com.uc108.mobile.runtime;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ct108.sdk.CT108SDKManager;
import com.uc108.mobile.library.mcagent.MCAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.plugin.PluginWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** AppActivity as Android starts it; the game's native side answers landscape, not debug (pom defaults). */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * The launch path is always "games/demo"; a null mode or library leaves that extra out, and no
     * mode is the standalone launch.
     */
    static Intent launch(Integer mode, String lib) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(AppActivity.LAUNCH_PATH_STRING, "games/demo");
        if (mode != null) intent.putExtra(AppActivity.LAUNCH_MODE_STRING, mode);
        return lib == null ? intent : intent.putExtra(AppActivity.DYNAMIC_LIBRARY_PATH_STRING, lib);
    }

    static View glView(Activity a) {
        // The engine view is the first child of the content frame; the result is null when nothing
        // was added.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static boolean logged(String text) {
        // Matches a substring of any log message, under any tag.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    @Test
    public void platformLaunchStartsEngineAtOnce() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class, launch(2, null)).setup().get();
        assertTrue(glView(a) instanceof Cocos2dxGLSurfaceView);
        assertSame(glView(a), PluginWrapper.getGLSurfaceView());
        assertEquals(2, Cocos2dxHelper.sLaunchMode);
        // The launch extras reach the game as JSON with escaped slashes.
        assertTrue(logged("{\"LaunchMode\":2,\"LaunchPath\":\"games\\/demo\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertSame(a, CT108SDKManager.getInstance().getTopContext()); // the SDK was started for it
        assertEquals(1, ((ViewGroup) a.getWindow().getDecorView()).getChildCount()); // no branding
    }

    @Test
    public void standaloneLaunchBrandsThenUploadsLogOnceAnalyticsReady() {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, launch(null, null));
        // Only create is run here, so the branding view can be counted on the decor view before
        // start.
        ViewGroup decor = (ViewGroup) c.create().get().getWindow().getDecorView();
        assertEquals(2, decor.getChildCount()); // content + branding
        c.start().resume().visible();
        // Branding is removed by a task posted to the main looper, so the looper must run before
        // the count drops to 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, decor.getChildCount());
        assertEquals(1, Cocos2dxHelper.sLaunchMode);
        assertFalse(logged("cocos running")); // a portrait surface was refused: no analytics yet
        // An 800x480 layout is a landscape surface, which is accepted, and the engine logs "cocos
        // running" only after this.
        glView(c.get()).layout(0, 0, 800, 480);
        assertTrue(logged("Activity.onCreate()@Alone") && logged("initCocosEngine().consume ") && logged("cocos running"));
    }

    @Test
    public void surfaceAcceptedOnlyInGameOrientation() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class, launch(2, null)).setup().get();
        // A zero width or height, or a square, is refused; of the two non-square sizes only
        // landscape passes.
        assertFalse(a.verifySurface(0, 480) || a.verifySurface(480, 0) || a.verifySurface(600, 600));
        assertTrue(a.verifySurface(800, 480));
        assertFalse(a.verifySurface(480, 800));
    }

    @Test
    public void runtimeHooksReachGameAndPlugins() throws Exception {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class, launch(2, null)).setup();
        AppActivity a = c.get();
        // Back is consumed and handed to the game, which the log shows below.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        a.terminateRuntime();
        ArrayBlockingQueue<String> ran = new ArrayBlockingQueue<>(1);
        // The task runs on the thread named "GLThread"; the queue lets the test wait up to 5
        // seconds for its name.
        MCAgent.runOnGLThread(() -> ran.add(Thread.currentThread().getName()));
        assertEquals("GLThread", ran.poll(5, TimeUnit.SECONDS));
        assertTrue(logged("key 4 handed to the game"));
        // endCocos is posted to the main looper and runs only after idle.
        MCAgent.endCocos();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("endCocos"));
        c.pause().resume();
        a.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals("wx_dev_app_id", a.getMetaData().getString("wechatappid"));
        c.pause().stop().destroy();
        // PluginWrapper logs each hook it receives, so this order shows that every lifecycle step
        // and the activity result reached it, pause and resume included.
        assertEquals(Arrays.asList("init AppActivity", "onResume", "onPause", "onResume", "onActivityResult 7 -1",
                "onPause", "onDestroy"), ShadowLog.getLogsForTag("PluginWrapper").stream().map(l -> l.msg).toList());
    }

    @Test
    public void engineLibraryFromLaunchPath() throws Exception {
        // the platform installs the game's library in the app's data folder
        File lib = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.so");
        // A copy outside the app's data folder, so the test can check that such a path is refused.
        File outside = File.createTempFile("game", ".so");
        outside.deleteOnExit();
        for (File copy : new File[] {lib, outside}) {
            Files.copy(new File(System.getProperty("game.native.dir"), "libgame.so").toPath(), copy.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // setProperty returns the old value, which finally restores. With the default folder
        // pointing nowhere, the engine can only come from the launch-path library.
        String dir = System.setProperty("game.native.dir", "/no/such/dir");
        try {
            AppActivity a = Robolectric.buildActivity(AppActivity.class, launch(2, lib.getPath())).setup().get();
            assertTrue(glView(a) instanceof Cocos2dxGLSurfaceView);
            // Loading a missing file, or a file outside the app's own folder, returns 1.
            assertEquals(1, a.onDynamicLoadNativeLibraries(new File(lib.getParent(), "missing.so").getPath()));
            assertEquals(1, a.onDynamicLoadNativeLibraries(outside.getPath())); // not the app's own
            a = Robolectric.buildActivity(AppActivity.class, launch(1, "/no/such/libgame.so")).setup().get();
            // In a standalone launch, a library path that does not exist makes the activity finish
            // without adding an engine view.
            assertTrue(a.isFinishing()); // standalone: library check failed, engine not started
            assertNull(glView(a));
        } finally {
            System.setProperty("game.native.dir", dir);
        }
    }
}
