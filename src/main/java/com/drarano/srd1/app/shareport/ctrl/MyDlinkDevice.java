/*
 * Mutable row object for a cloud device: the text setters store null as an empty string, setOnline
 * maps a missing Boolean to false, and the thumbnail is kept as given for the list to draw.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.graphics.Bitmap;

/**
 * One cloud device row of the device list. It is paired with the tunnel library's Device through
 * the cloud's device number; name, model and MAC start empty so that the list can read them.
 */
public class MyDlinkDevice {
	/**
	 * Stays 0 until set; this number is the key that pairs the row with the tunnel library's
	 * Device.
	 */
	int mydlinkno;
	String mac = "";
	String deviceName = "";
	String modelName = "";
	boolean online;
	String password;
	Bitmap thumb;

	public int getMydlinkno() {
		return mydlinkno;
	}

	public void setMydlinkno(int mydlinkno) {
		this.mydlinkno = mydlinkno;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = (mac == null) ? "" : mac;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = (deviceName == null) ? "" : deviceName;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = (modelName == null) ? "" : modelName;
	}

	public boolean isOnline() {
		return online;
	}

	/**
	 * The cloud may leave the state out; a missing state counts as offline.
	 */
	public void setOnline(Boolean online) {
		// A null state and Boolean.FALSE both give false, and only Boolean.TRUE gives true; the
		// null test comes first, so a null state is never unboxed.
		this.online = (online != null) && online.booleanValue();
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Bitmap getThumb() {
		return thumb;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}
}
