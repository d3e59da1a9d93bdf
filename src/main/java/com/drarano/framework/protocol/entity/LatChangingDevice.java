/*
 * Identifies a device by MAC, number and model; the strings start empty rather than null and the
 * number starts at 0.
 */
package com.drarano.framework.protocol.entity;

public class LatChangingDevice{
	private String mac = "";
	private int mydlinkno;
	private String devModel = "";
	private long lat = 0;

	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public int getMydlinkno() {
		return mydlinkno;
	}
	public void setMydlinkno(int mydlinkno) {
		this.mydlinkno = mydlinkno;
	}
	public String getDeviceModel() {
		return devModel;
	}
	public void setDeviceModel(String devModel) {
		this.devModel = devModel;
	}
}
