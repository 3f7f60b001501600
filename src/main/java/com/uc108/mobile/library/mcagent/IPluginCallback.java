package com.uc108.mobile.library.mcagent;

import org.cocos2dx.plugin.InterfaceAnalytics;

/**
 * What the running game's activity offers MCAgent (set with MCAgent.readyCocos).
 */
public interface IPluginCallback {
    /** The engine's GL is up and the analytics plugin can take events. */
    void onPluginReady(InterfaceAnalytics plugin);

    void runOnGLThread(Runnable r);

    void onShowLoadingDialog();

    void onDestroyLoadingDialog();

    void endCocos();
}
