/*
 * Wraps a plugin's channel configuration object and reads text values from it by key.
 */
package com.ct108.plugin;

import org.json.JSONObject;

/**
 * 交给渠道插件 InitInActivity/InitInStartActivity 的渠道配置（配置文件的 "channel" 部分）
 */
public class ConfigInfo {
	private final JSONObject channel;

	/**
	 * A null channel becomes an empty object, so get falls back to its default for every key.
	 */
	public ConfigInfo(JSONObject channel) {
		this.channel = channel == null ? new JSONObject() : channel;
	}

	/**
	 * 配置项的文本值，未配置时为 ""
	 */
	public String get(String key) {
		return channel.optString(key, "");
	}
}
