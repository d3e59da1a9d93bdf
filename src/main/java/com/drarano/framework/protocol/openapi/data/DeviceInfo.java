/*
 * Gathers everything known about one device into a single mutable object: identity, addresses and
 * ports, keys, version strings, status flags, a feature list and several nested module, storage
 * and streamer objects. The string fields start as empty strings and online and fw_uptodate start
 * as false, while moduleInfo, virtualModule, ctrl_stats_ver, modinfo, utc_offset, storage_mgr,
 * streamer and deviceMoudleInfo stay null until their setters run. List getters hand back the
 * stored list reference itself, so changes a caller makes to it show up inside this object.
 */
package com.drarano.framework.protocol.openapi.data;

import com.drarano.framework.protocol.entity.ModuleInfo;
import com.drarano.framework.protocol.entity.VM;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfo
{
	String mydlinkId = "";
	String device_model = "";
	String device_name="";
	String password = "";
	String public_ip = "";
	String public_port = "";
	String private_ip = "";
	String private_port = "";
	String auth_key = "";
	String signal_addr = "";
	/**
	 * Boxed Boolean, so setOnline(null) is stored and isOnline then returns null to its caller.
	 */
	Boolean online = false;
	Boolean fw_uptodate = false;
	String fw_ver = "";
	String agent_ver = "";
	/**
	 * Starts as an empty list; setFeatures replaces the reference with whatever list is passed,
	 * including null.
	 */
	List<Integer> features = new ArrayList<Integer>();
	String decrypt_key = "";
	/**
	 * Plain long defaulting to 0; it is read and written only through getLat and setLat.
	 */
	long lat_time = 0;
	/**
	 * Unlike the string fields, this and the fields below have no initializer and read as null
	 * until set.
	 */
	List<ModuleInfo> moduleInfo;
	List<VM> virtualModule;
	String ctrl_stats_ver;
	ModInfo modinfo;
	Double utc_offset;
	List<StorageInfo> storage_mgr;
	StreamerInfo streamer;
	DeviceModuleInfo deviceMoudleInfo;

	public long getLat() {
		return lat_time;
	}

	public void setLat(long time) {
		lat_time = time;
	}

	public String getMydlinkId() {
		return mydlinkId;
	}

	public void setMydlinkId(String mydlinkId) {
		this.mydlinkId = mydlinkId;
	}

	public String getDeviceName() {
		return device_name;
	}

	public void setDeviceName(String deviceName) {
		this.device_name = deviceName;
	}

	public String getDeviceModel() {
		return device_model;
	}

	public void setDeviceModel(String deviceModel) {
		this.device_model = deviceModel;
	}

	public String getDevicePassword() {
		return password;
	}

	public void setDevicePassword(String devicePassword) {
		this.password = devicePassword;
	}

	public String getPublicIP() {
		return public_ip;
	}

	public void setPublicIP(String publicIP) {
		this.public_ip = publicIP;
	}

	public String getPublicPort() {
		return public_port;
	}

	public void setPublicPort(String publicPort) {
		this.public_port = publicPort;
	}

	public String getPrivateIP() {
		return private_ip;
	}

	public void setPrivateIP(String privateIP) {
		this.private_ip = privateIP;
	}

	public String getPrivatePort() {
		return private_port;
	}

	public void setPrivatePort(String privatePort) {
		this.private_port = privatePort;
	}

	public String getAuth_key() {
		return auth_key;
	}

	public void setAuth_key(String devAuthKey) {
		this.auth_key = devAuthKey;
	}

	public String getSignal_addr() {
		return signal_addr;
	}

	public void setSignal_addr(String signalAddr) {
		this.signal_addr = signalAddr;
	}

	public Boolean isOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	/**
	 * Unboxes the Boolean field to boolean, so a value of null stored through setfw_uptodate makes
	 * this getter throw NullPointerException; pass only non-null values.
	 */
	public boolean getfw_uptodate() {
		return fw_uptodate;
	}

	public void setfw_uptodate(Boolean fw_uptodate)
	{
		this.fw_uptodate = fw_uptodate;
	}
	
	public String get_fw_ver() {
		return fw_ver;
	}

	public void set_fw_ver(String device_fw_ver) {
		this.fw_ver = device_fw_ver;
	}

	public String get_agent_ver() {
		return agent_ver;
	}

	public void set_agent_ver(String device_agent_ver)
	{
		this.agent_ver = device_agent_ver;
	}

	public String getDecrypt_key()
	{
		return decrypt_key;
	}

	public void setDecrypt_key(String decrypt_key)
	{
		this.decrypt_key = decrypt_key;
	}
	
	public List<Integer> getFeatures()
	{
		return features;
	}
	
	public void setFeatures(List<Integer> features)
	{
		this.features = features;
	}
        
	public List<ModuleInfo> getModuleInfo() {
		return moduleInfo;
	}
	public void setModuleInfo(List<ModuleInfo> moduleInfo) {
		this.moduleInfo = moduleInfo;
	}	
	
	public List<VM> getVirtualModule() {
		return virtualModule;
	}
	public void setVirtualModule(List<VM> virtualModule) {
		this.virtualModule = virtualModule;
	}	
		
	public String getCtrl_Stats_ver() {
		return ctrl_stats_ver;
	}
	public void setCtrl_Stats_ver(String ctrl_stats_ver) {
		this.ctrl_stats_ver = ctrl_stats_ver;
	}
	
	public ModInfo getModInfo() {
		return modinfo;
	}
	public void setModInfo(ModInfo modinfo) {
		this.modinfo = modinfo;
	}

	/**
	 * Returns the boxed Double, so callers must handle null when no offset has been set.
	 */
	public Double getUTC_Offset() {
		return utc_offset;
	}
	public void setUTC_Offset(Double utc_offset) {
		this.utc_offset = utc_offset;
	}
	
	public List<StorageInfo> getStorageMgr() {
		return storage_mgr;
	}
	public void setStorageMgr(List<StorageInfo> storage_mgr) {
		this.storage_mgr = storage_mgr;
	}

	public StreamerInfo getStreamer() {
		return streamer;
	}
	public void setStreamer(StreamerInfo streamer) {
		this.streamer = streamer;
	}
		
	/**
	 * Reads the field deviceMoudleInfo, which is independent of the moduleInfo and virtualModule
	 * lists held directly on DeviceInfo.
	 */
	public DeviceModuleInfo getDevModInfo() {
		return deviceMoudleInfo;
	}
	public void setDevModInfo(DeviceModuleInfo deviceMoudleInfo) {
		this.deviceMoudleInfo = deviceMoudleInfo;
	}
	
}
