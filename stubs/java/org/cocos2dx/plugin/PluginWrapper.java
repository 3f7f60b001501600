// Stand-in for Cocos plugin-x's org.cocos2dx.plugin.PluginWrapper: keeps the context and GL view the
// plugins would use and logs the lifecycle it is handed (no plugins are loaded here).
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class PluginWrapper {
    private static final String TAG = "PluginWrapper";

    private static Context sContext;
    private static GLSurfaceView sGLSurfaceView;

    public static void init(Context context) {
        sContext = context;
        Log.d(TAG, "init " + context.getClass().getSimpleName());
    }

    public static void setGLSurfaceView(GLSurfaceView view) {
        sGLSurfaceView = view;
    }

    public static GLSurfaceView getGLSurfaceView() {
        return sGLSurfaceView;
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause");
    }

    public static void onDestroy(Context context) {
        Log.d(TAG, "onDestroy");
        if (sContext == context) {
            sContext = null;
            sGLSurfaceView = null;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
