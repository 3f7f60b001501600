/*
 * Single callback the SDK uses to pass results to the game.
 */
package com.ct108.plugin;

import java.util.Hashtable;

/**
 * 游戏的回调：登录、支付等结果都从这里交给游戏
 */
public interface TcyListener {
	void onCallback(int code, String msg, Hashtable<String, String> data);
}
