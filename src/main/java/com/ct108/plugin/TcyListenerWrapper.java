/*
 * Holds the game's single listener in a process-wide instance and forwards each SDK result to it,
 * logging instead when none is set.
 */
package com.ct108.plugin;

import android.util.Log;

import java.util.Hashtable;

/**
 * 把SDK的各种结果转给游戏设置的回调
 */
public class TcyListenerWrapper {
	private static final String TAG = "TcyListenerWrapper";
	private static TcyListenerWrapper instance = new TcyListenerWrapper();
	private TcyListener listener;

	private TcyListenerWrapper() {
	}

	public static TcyListenerWrapper getInstance() {
		return instance;
	}

	public void setListener(TcyListener listener) {
		this.listener = listener;
	}

	public void onCallback(int code, String msg, Hashtable<String, String> data) {
		// Copied into a local so the null check and the call use the same listener even if
		// setListener runs in between.
		TcyListener current = listener;
		if (current == null) {
			// 游戏还没设置回调，结果只能记在日志里
			Log.w(TAG, "no listener for code:" + code + " msg:" + msg);
			return;
		}
		current.onCallback(code, msg, data);
	}
}
