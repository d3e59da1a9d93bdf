/*
 * Holds the three strings mydlinkId, devModel and mac, each defaulting to an empty string.
 */
package com.drarano.framework.protocol.openapi.data;

public class DevInfoParam
{
	String mydlinkId = "";
	String devModel = "";
	String mac = "";

	public String getMydlinkId() {
		return mydlinkId;
	}
	public void setMydlinkId(String mydlinkId) {
		this.mydlinkId = mydlinkId;
	}
	public String getDevModel() {
		return devModel;
	}
	public void setDevModel(String devModel) {
		this.devModel = devModel;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	
	
}
