// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity: loads the game's native
// library (the C stand-in built into libgame.so), puts a GL surface view on screen, accepts the
// surface through verifySurface and runs queued work on the view's GL thread. No rendering.
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public abstract class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    protected void initCocosEngine() {
        if (onLoadNativeLibraries() != 0) {
            Log.e(TAG, "the game's native library could not be loaded");
            finish();
            return;
        }
        init();
    }

    /**
     * Loads the bundled game library libgame.so from the folder in the system property
     * game.native.dir (the build's output), else the app's native library folder; 0 when loaded,
     * 1 on failure.
     */
    protected int onLoadNativeLibraries() {
        String dir = System.getProperty("game.native.dir", getApplicationInfo().nativeLibraryDir);
        try {
            System.load(new File(dir, "libgame.so").getAbsolutePath());
            return 0;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "loading libgame.so from " + dir + " failed", e);
            return 1;
        }
    }

    public void init() {
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
        Log.d(TAG, "engine started, launch mode " + Cocos2dxHelper.sLaunchMode);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /**
     * Called by the GL view when its surface gets a size: the surface is used only when
     * verifySurface accepts it, and then the renderer (saf) starts.
     */
    public boolean initGLRender(int width, int height, Runnable saf) {
        boolean accepted = verifySurface(width, height);
        Log.d(TAG, "surface " + width + "x" + height + (accepted ? " accepted" : " refused"));
        if (accepted && saf != null) {
            saf.run();
        }
        return accepted;
    }

    /** Any surface with an area will do unless the game says otherwise. */
    public boolean verifySurface(int width, int height) {
        return width > 0 && height > 0;
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }

    /** Ends the game's runtime: the GL thread runs what is queued, then stops. */
    public void destoryRuntime() {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.quitGLThread();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destoryRuntime();
        if (mGLSurfaceView != null) {
            mGLSurfaceView.quitGLThread();
        }
    }
}
