/*
 * Extends the parsed mDNS answer with two text fields that start empty; their setters store null
 * as an empty string, so list rows can show them without null checks.
 */
package com.drarano.srd1.app.shareport.ctrl;

import com.drarano.srd1.lib.protocol.mdns.MdnsPacketStatus;

/**
 * One LAN device row of the device list: the mDNS answer (address, name, port, online after the
 * login probe) with the MAC and model read from the device's /common page.
 */
public class MdnsDevice extends MdnsPacketStatus {
	String mac = "";
	String modelName = "";

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = (mac == null) ? "" : mac;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = (modelName == null) ? "" : modelName;
	}
}
