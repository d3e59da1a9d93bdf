/*
 * Mutable holder for the settings of one device, read and written through plain accessors. The
 * defaults let a new object be used before anything is saved.
 */
package com.drarano.srd1.lib.protocol.drws.data;

/**
 * Login, address and app settings of the current device. Port and language are Integer and never
 * null: 8181 is the DRWS port the settings default to, language 0 follows the system locale.
 */
public class SettingInfo {
	/**
	 * The login id has a default, while the password, the address and the account fields start
	 * empty.
	 */
	String id = "admin";
	String pwd = "";
	String ip = "";
	Integer port = 8181;
	Integer lang = 0;
	/**
	 * Background mode is off until setBackgroundMode is called.
	 */
	boolean backgroundMode = false;
	String mydlinkAccount = "";
	String mydlinkPwd = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Integer getLang() {
		return lang;
	}

	public void setLang(Integer lang) {
		this.lang = lang;
	}

	public boolean getBackgroundMode() {
		return backgroundMode;
	}

	public void setBackgroundMode(boolean backgroundMode) {
		this.backgroundMode = backgroundMode;
	}

	public String getMydlinkAccount() {
		return mydlinkAccount;
	}

	public void setMydlinkAccount(String mydlinkAccount) {
		this.mydlinkAccount = mydlinkAccount;
	}

	public String getMydlinkPwd() {
		return mydlinkPwd;
	}

	public void setMydlinkPwd(String mydlinkPwd) {
		this.mydlinkPwd = mydlinkPwd;
	}
}
