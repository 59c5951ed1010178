/*
 * A plain holder for a login: user name, password and phone IMEI, each stored and returned as
 * given.
 */
package com.telnevio.cwt.gis;

public class User {
	private String userName;// 用户名
	private String userPwd;// 用户密码
	private String phoneImei;// 手机ＩＭＥＩ

	public User() {
	}

	/**
	 * Stores all three arguments without checks; the empty constructor leaves them null.
	 */
	public User(String userName, String userPwd, String phoneImei) {
		this.userName = userName;
		this.userPwd = userPwd;
		this.phoneImei = phoneImei;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setPhoneImei(String phoneImei) {
		this.phoneImei = phoneImei;
	}

	public String getPhoneImei() {
		return phoneImei;
	}
}
