/*
 * Carries three strings for a device binding (mac, mydlinkNo, device_model), each starting as an
 * empty string rather than null until set.
 */
package com.drarano.framework.protocol.openapi.data;

public class BindingInfo
{
	String mac = "";
	String mydlinkNo = "";
	String device_model = "";
        
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getMydlinkNo() {
		return mydlinkNo;
	}
	public void setMydlinkNo(String mydlinkNo) {
		this.mydlinkNo = mydlinkNo;
	}
	public String getDevice_model() {
		return device_model;
	}
	public void setDevice_model(String device_model) {
		this.device_model = device_model;
	}
        
}
