/*
 * Plain mutable holder for MAC, model and version strings, each initialised empty rather than
 * null.
 */
package com.drarano.srd1.lib.net;

public class DLinkDeviceInfo {
	public String mac;
	public String model;
	public String ver;
	
	public DLinkDeviceInfo(){
		mac = "";
		model = "";
		ver = "";
	}
}
