// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxGLSurfaceView: a GLSurfaceView without
// a renderer whose "GL thread" is a plain worker thread; a size change asks the activity to start
// rendering (initGLRender), keys go to the game on that thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Unlike the engine's view, queued events run on a plain HandlerThread with no renderer set, so
 * nothing is drawn, and back and menu keys are only logged instead of reaching native code.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static final String TAG = "Cocos2dxGLSurfaceView";

    private final HandlerThread mGLThread = new HandlerThread("GLThread");
    private final Handler mGLHandler;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        mGLThread.setDaemon(true);
        mGLThread.start();
        mGLHandler = new Handler(mGLThread.getLooper());
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getContext() instanceof Cocos2dxActivity) {
            ((Cocos2dxActivity) getContext()).initGLRender(w, h, new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "renderer started on a " + w + "x" + h + " surface");
                }
            });
        }
    }

    @Override
    public void queueEvent(Runnable r) {
        if (!mGLHandler.post(r)) {
            Log.w(TAG, "GL thread ended, event dropped");
        }
    }

    void quitGLThread() {
        mGLThread.quitSafely();
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "key " + keyCode + " handed to the game");
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
