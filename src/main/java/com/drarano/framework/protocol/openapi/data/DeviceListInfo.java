/*
 * Gson bean of one device list entry; its fields start as empty strings, so a key missing from the
 * reply reads as "" instead of null.
 */
package com.drarano.framework.protocol.openapi.data;

/**
 * One entry of the account's device list; the fields are the keys of the list reply.
 */
public class DeviceListInfo
{
	String mydlink_id = "";
	String mac = "";
	String device_model = "";

	public String getMydlink_id() {
		return mydlink_id;
	}

	public String getMac() {
		return mac;
	}

	public String getDevice_model() {
		return device_model;
	}
}
