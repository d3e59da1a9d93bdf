/*
 * Holds one device's details as a mutable bean on top of BaseDevice. Several getters and setters
 * here override the base ones, so model, name, password, addresses, versions and the push choice
 * are read from this class's own fields. Only the firmware up-to-date flag is kept in step with
 * the base class. No field is checked, and each one stays null until it is set.
 */
package com.drarano.framework.protocol.entity;

import java.util.List;

public class AdvancedDevice extends BaseDevice{
	private String mac;
	private Integer mydlinkno;
	private String devModel;
	private String devName;
	private String hwVer;
	private Boolean isOnline;//device online status
	private String devPwd;
	private String upnpIP;
	private String localIP;
	private String fw_ver;// firmware version
	private String agent_ver;// agent version
	private Boolean FWUptodate;// firmware version up to date
	private Integer upnpPort;
	private Integer localPort;
	private Integer upnpPort2;
	private String devInterface;
	private String site;
	private String decrypt_key;
	private Boolean isSelectedOpenPush;
	public List<Integer> features;
	List<ModuleInfo> moduleInfo;
	List<VM> virtualModule;
	
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	/**
	 * Unboxes the stored Integer, so setMydlinkno must have been given a non-null value before
	 * this is read.
	 */
	public int getMydlinkno() {
		return mydlinkno;
	}
	public void setMydlinkno(Integer mydlinkno) {
		this.mydlinkno = mydlinkno;
	}
	@Override
	public String getDeviceModel() {
		return devModel;
	}
	@Override
	public void setDeviceModel(String devModel) {
		this.devModel = devModel;
	}
	@Override
	public String getDeviceName() {
		return devName;
	}
	@Override
	public void setDeviceName(String devName) {
		this.devName = devName;
	}
	/**
	 * Overrides the base get_hw_ver and reads hwVer here, not the base _hw_ver. The same holds for
	 * get_fw_ver, get_agent_ver and their setters below.
	 */
	public String get_hw_ver() {
		return hwVer;
	}
	public void set_hw_ver(String hwVer) {
		this.hwVer = hwVer;
	}
	public Boolean isOnline() {
		return isOnline;
	}
	@Override
	public void setOnline(Boolean isOnline) {
		this.isOnline = isOnline;
	}
	@Override
	public String getDevicePassword() {
		return devPwd;
	}
	@Override
	public void setDevicePassword(String devPwd) {
		this.devPwd = devPwd;
	}
	@Override
	public String getUpnpIP() {
		return upnpIP;
	}
	@Override
	public void setUpnpIP(String upnpIP) {
		this.upnpIP = upnpIP;
	}
	@Override
	public int getUpnpPort() {
		// An unset upnpPort reads as 0 instead of being unboxed from null.
		return upnpPort == null ? 0 : upnpPort;
	}
	public void setUpnpPort(Integer upnpPort) {
		this.upnpPort = upnpPort;
	}
	@Override
	public String getLocalIP() {
		return localIP;
	}
	@Override
	public void setLocalIP(String localIP) {
		this.localIP = localIP;
	}
	@Override
	public int getLocalPort() {
		// Unlike getUpnpPort this unboxes directly, so localPort must hold a non-null value first.
		return localPort;
	}
	public void setLocalPort(Integer localPort) {
		this.localPort = localPort;
	}
	@Override
	public String getInterface() {
		return devInterface;
	}
	@Override
	public void setInterface(String devInterface) {
		this.devInterface = devInterface;
	}
	@Override
	public String getSite() {
		return site;
	}
	@Override
	public void setSite(String site) {
		this.site = site;
	}
	public boolean isfw_uptodate() {
		// Copies the base flag on every call, so the value last passed to set_fw_uptodate is what
		// callers see.
		FWUptodate = is_fw_uptodate();
		return FWUptodate;
	}
	public void setfw_uptodate(Boolean b) {
		FWUptodate = b;
		// Also writes the base flag so isfw_uptodate keeps returning this value; b is unboxed for
		// that call and must not be null.
		set_fw_uptodate(b);
	}

	public String get_fw_ver() {
		return fw_ver;
	}
	public void set_fw_ver(String fw_ver) {
		this.fw_ver = fw_ver;
	}
	public String get_agent_ver() {
		return agent_ver;
	}
	public void set_agent_ver(String agent_ver) {
		this.agent_ver = agent_ver;
	}
	public boolean isSelectedOpenPush() {
		// Overrides the base getter with this class's Boolean, which only setIsSelectedOpenPush
		// writes. The base setSelectedOpenPush leaves it unchanged, and an unset value cannot be
		// unboxed.
		return isSelectedOpenPush;
	}
	public void setIsSelectedOpenPush(Boolean isSelectedOpenPush) {
		this.isSelectedOpenPush = isSelectedOpenPush;
	}
	public List<Integer> getFeatures() {
		// Returns the stored list itself, and features is also public, so callers share the list
		// and can change it.
		return features;
	}
	public void setFeatures(List<Integer> features) {
		this.features = features;
	}
	public List<ModuleInfo> getModuleInfo() {
		return moduleInfo;
	}
	public void setModuleInfo(List<ModuleInfo> moduleInfo) {
		this.moduleInfo = moduleInfo;
	}
	public String getDecrypt_key() {
		return decrypt_key;
	}
	public void setDecrypt_key(String decrypt_key) {
		this.decrypt_key = decrypt_key;
	}
	public Integer getUpnpPort2() {
		return upnpPort2;
	}
	public void setUpnpPort2(Integer upnpPort2) {
		this.upnpPort2 = upnpPort2;
	}
	public List<VM> getVirtualModule(){
		return this.virtualModule;
	}
	
	public void setVirtualModule(List<VM> vm){
		this.virtualModule = vm;
	}
}
