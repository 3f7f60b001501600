/*
 * Plain mutable holder for a platform user's id, name and token; the fields stay 0 and null until
 * set.
 */
package com.ct108.plugin.common;

/**
 * 平台用户信息
 */
public class TcyUserInfo {
	private int userId;
	private String userName;
	private String token;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
