/*
 * Plain bean: each field keeps exactly what its setter was given, without checks, and stays null
 * (signal 0) until set.
 */
package com.drarano.framework.protocol.entity;

/**
 * One wireless network: an entry of the camera's site survey, or the network a camera is told to
 * join. mode is "0" for ad hoc and "1" otherwise; encryption is the ALPHA index, encryption_nipca
 * the NIPCA name (none, WEP, TKIP, AES).
 */
public class WirelessInfo {
	private String ssid;
	private String mode;
	private String encryption;
	/**
	 * The name form beside encryption's numeric index; the two are set separately and nothing here
	 * keeps them in step.
	 */
	private String encryption_nipca;
	private String auth;
	private String password;
	private int signal;

	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
	public String getEncryption() {
		return encryption;
	}
	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}
	public String getEncryption_nipca() {
		return encryption_nipca;
	}
	public void setEncryption_nipca(String encryption_nipca) {
		this.encryption_nipca = encryption_nipca;
	}
	public String getAuth() {
		return auth;
	}
	public void setAuth(String auth) {
		this.auth = auth;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setSignal(int signal) {
		this.signal = signal;
	}
}
