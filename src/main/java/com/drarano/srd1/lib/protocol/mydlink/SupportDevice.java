/*
 * Holds one parsed device entry: a model and three icon paths keyed xhdpi, hdpi and mdpi, plus ver
 * and sn, which only DeviceParserV100 sets. Fields start null and stay null when the source JSON
 * lacks the key.
 */
package com.drarano.srd1.lib.protocol.mydlink;

public class SupportDevice {
	String ver;
	String sn;
	String model;
	String xhdpi_path;
	String hdpi_path;
	String mdpi_path;
	
	public String getVer() {
		return ver;
	}
	
	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}
	
	public String getModel() {
		return model;
	}
	
	public void setModel(String model) {
		this.model = model;
	}

	public String getXhdpi_path() {
		return xhdpi_path;
	}
	
	public void setXhdpi_path(String xhdpi_path) {
		this.xhdpi_path = xhdpi_path;
	}
		
	public String getHdpi_path() {
		return hdpi_path;
	}
	
	public void setHdpi_path(String hdpi_path) {
		this.hdpi_path = hdpi_path;
	}
	
	public String getMdpi_path() {
		return mdpi_path;
	}
	
	public void setMdpi_path(String mdpi_path){
		this.mdpi_path = mdpi_path;
	}
}
