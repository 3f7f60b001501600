/*
 * Keeps one shared top context for plugins and payment, and posts work onto the main thread's
 * queue.
 */
package com.ct108.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 渠道插件的运行环境：当前顶层界面与主线程
 */
public class TcyPluginWrapper {
	private static Context topContext;

	public static Context getTopContext() {
		return topContext;
	}

	public static void setTopContext(Context context) {
		topContext = context;
	}

	/**
	 * 交给主线程的消息队列执行
	 */
	public static void runOnMainThread(Runnable runnable) {
		// Posting defers the runnable even when this is called from the main thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
