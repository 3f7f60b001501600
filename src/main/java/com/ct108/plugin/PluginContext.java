/*
 * Reads the game id from the loaded SDK settings, defaulting to 0.
 */
package com.ct108.plugin;

import com.ct108.sdk.CT108SDKManager;

/**
 * 渠道插件可读取的游戏信息
 */
public class PluginContext {

	/**
	 * 配置文件中的 gameId
	 */
	public int getGameId() {
		return CT108SDKManager.getInstance().getSettings().optInt("gameId", 0);
	}
}
