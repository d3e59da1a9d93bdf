/*
 * Holds one remote device's settings as plain fields with getters and setters, plus a few computed
 * views. getInfoMaskString renders infoMask as zero-padded hex. getDeviceInfo fills four port
 * slots with defaults. The multi-connection methods keep a list of SystemConfig entries together
 * with a separate counter, mtNumber, which addMTSystemConfig and deleteMTSystemConfig adjust
 * alongside the list.
 */
package com.drarano.mydlink.entity;

import com.drarano.mydlink.util.SystemConfig;

import java.util.LinkedList;
import java.util.List;

public class Device {
	public enum DeviceType {
		CAMERA_DEVICE, NAS_DEVICE, NVR_DEVICE, ROUTER_DEVICE, UNKNOWN_DEVICE
	}

	private String _device_model;
	private String _device_name;
	private String _device_password;
	private DeviceType _deviceType;
	private int _index;
	private String _interface;
	protected String _last_access_time;
	private String _local_ip;
	private int _local_port;
	private String _mac;
	private DlinkModel _model;
	private int _mydlinkno;
	private boolean _online;
	private boolean _ptz;
	private String _site;
	private String _upnp_ip;
	private int _upnp_port;
	private boolean _wireless5g;
	private String rip;
	private String tempAccount;
	private String tempPassword;
	/**
	 * spc, shareport and liveView hold the very arrays given to their setters, with no copy, so
	 * the caller and this object share the contents.
	 */
	private int[] spc;
	private int[] shareport;
	private int[] liveView;
	private int bit;
	private int upview;
	private int upplay;
	private int servcType;
	private boolean isMute;
	private int _capabilities;
	private String[] deviceInfo;
	private int infoMask;

	private SystemConfig systemConfig;

	private List<SystemConfig> mtSystemConfigList;
	/**
	 * Counts entries added by addMTSystemConfig minus those removed by deleteMTSystemConfig;
	 * setMTSystemConfig and setMtNumber can make it differ from the list size.
	 */
	private int mtNumber;

	private int channel;

	/**
	 * servcType starts at 1, not 0. The multi-connection list stays null until addMTSystemConfig
	 * creates it, so getMTSystemConfig can return null.
	 */
	public Device() {
		servcType = 1;
		mtSystemConfigList = null;
		mtNumber = 0;
	}

	public int[] getLiveView() {
		return liveView;
	}

	public void setLiveView(int[] liveview) {
		this.liveView = liveview;
	}

	public int[] getSpc() {
		return spc;
	}

	public void setSpc(int[] spc) {
		this.spc = spc;
	}

	public void setSharePort(int[] mshareport) {
		this.shareport = mshareport;
	}

	public int[] getSharePort() {
		return this.shareport;
	}

	public void setRip(String ipaddr) {
		this.rip = ipaddr;
	}

	public String getRip() {
		return this.rip;
	}

	public void setUpview(int upview) {
		this.upview = upview;
	}

	public int getUpview() {
		return this.upview;
	}

	public void setUpplay(int upplay) {
		this.upplay = upplay;
	}

	public int getUpplay() {
		return this.upplay;
	}

	public void setServcType(int nType) {
		this.servcType = nType;
	}

	public int getServcType() {
		return this.servcType;
	}

	public String getInfoMaskString() {
		// Pads the uppercase hex of infoMask to at least three digits: 10 gives "A" then "00A",
		// 255 gives "FF" then "0FF", and 0x1234 stays "1234"; a negative mask gives the
		// eight-digit two's-complement form, left as is.
		String info = Integer.toHexString(this.infoMask).toUpperCase();
		if (info.length() == 1) {
			info = "00" + info;
		} else if (info.length() == 2) {
			info = "0" + info;
		}
		return info;
	}

	public void setInfoMask(int mask) {
		this.infoMask = mask;
	}

	public int getInfoMask() {
		return this.infoMask;
	}

	public String get_device_model() {
		return _device_model;
	}

	public void set_device_model(String _device_model) {
		this._device_model = _device_model;
	}

	public int get_cap() {
		return _capabilities;
	}

	public String get_device_name() {
		return _device_name;
	}

	public String get_device_password() {
		return _device_password;
	}

	public DeviceType get_device_type() {
		return _deviceType;
	}

	public void set_index(int index) {
		_index = index;
	}

	public int get_index() {
		return _index;
	}

	public String get_interface() {
		return _interface;
	}

	public String get_last_access_time() {
		return _last_access_time;
	}

	public String get_local_ip() {
		return _local_ip;
	}

	public int get_local_port() {
		return _local_port;
	}

	public String get_mac() {
		return _mac;
	}

	public DlinkModel get_model() {
		return _model;
	}

	public int get_mydlinkno() {
		return _mydlinkno;
	}

	public boolean get_online() {
		return _online;
	}

	public boolean get_ptz() {
		return _ptz;
	}

	public String get_site() {
		return _site;
	}

	public String get_upnp_ip() {
		return _upnp_ip;
	}

	public int get_upnp_port() {
		return _upnp_port;
	}

	public boolean get_wireless5g() {
		return _wireless5g;
	}

	public int getBit() {
		return this.bit;
	}

	public int getChannel() {
		return this.channel;
	}

	/**
	 * Returns the stored array itself after filling each null or empty slot in place: slots 0 and
	 * 2 get "80", slots 1 and 3 get "443". With {"8080","","",null} the result is
	 * {"8080","443","80","443"}. An array passed to setDeviceInfo is changed by this call and
	 * needs at least four entries, or indexing throws ArrayIndexOutOfBoundsException.
	 */
	public String[] getDeviceInfo() {
		if (this.deviceInfo == null) {
			this.deviceInfo = new String[4];
		}
		if (this.deviceInfo[0] == null || this.deviceInfo[0].equals("")) {
			this.deviceInfo[0] = "80";
		}
		if (this.deviceInfo[1] == null || this.deviceInfo[1].equals("")) {
			this.deviceInfo[1] = "443";
		}
		if (this.deviceInfo[2] == null || this.deviceInfo[2].equals("")) {
			this.deviceInfo[2] = "80";
		}
		if (this.deviceInfo[3] == null || this.deviceInfo[3].equals("")) {
			this.deviceInfo[3] = "443";
		}

		return this.deviceInfo;
	}

	public boolean isMute() {
		return this.isMute;
	}

	public void set_cap(int capabilities) {
		_capabilities = capabilities;
	}

	public void set_device_name(String deviceName) {
		_device_name = deviceName;
	}

	public void set_device_password(String devicePassword) {
		_device_password = devicePassword;
	}

	public void set_device_type(DeviceType deviceType) {
		_deviceType = deviceType;
	}

	public void set_interface(String _interface) {
		this._interface = _interface;
	}

	public void set_last_access_time(String lastAccessTime) {
		_last_access_time = lastAccessTime;
	}

	public void set_local_ip(String localIP) {
		_local_ip = localIP;
	}

	public void set_local_port(int localPort) {
		_local_port = localPort;
	}

	public void set_mac(String mac) {
		_mac = mac;
	}

	public String getTempAccount() {
		return this.tempAccount;
	}

	public String getTempPassword() {
		return this.tempPassword;
	}

	public void set_model(DlinkModel model) {
		_model = model;
	}

	public void set_mydlinkno(int mydlinkno) {
		_mydlinkno = mydlinkno;
	}

	/**
	 * Auto-unboxing makes a null argument throw NullPointerException.
	 */
	public void set_online(Boolean online) {
		_online = online;
	}

	public void set_ptz(boolean ptz) {
		_ptz = ptz;
	}

	public void set_site(String site) {
		_site = site;
	}

	public void set_upnp_ip(String upnpIP) {
		_upnp_ip = upnpIP;
	}

	public void set_upnp_port(int upnpPort) {
		_upnp_port = upnpPort;
	}

	public void set_wireless5g(boolean wireless5g) {
		_wireless5g = wireless5g;
	}

	public void setDeviceInfo(String[] deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setTempAccount(String account) {
		this.tempAccount = account;
	}

	public void setTempPassword(String password) {
		this.tempPassword = password;
	}

	public void setSystemConfig(SystemConfig mSystemConfig) {
		this.systemConfig = mSystemConfig;
	}

	public SystemConfig getSystemConfig() {
		return this.systemConfig;
	}

	/*********** Support Multi Connection - START ***********/

	public void setMTSystemConfig(List<SystemConfig> mSystemConfig) {
		// Replaces the list reference as given and leaves mtNumber unchanged.
		this.mtSystemConfigList = mSystemConfig;
	}

	public List<SystemConfig> getMTSystemConfig() {
		return this.mtSystemConfigList;
	}

	/**
	 * Creates a LinkedList on first use and appends without a duplicate check, so one bid can
	 * appear more than once; each call raises mtNumber by one.
	 */
	public void addMTSystemConfig(SystemConfig mtSystemConfig) {
		if (this.mtSystemConfigList == null) {
			this.mtSystemConfigList = new LinkedList<SystemConfig>();
		}

		this.mtSystemConfigList.add(mtSystemConfig);
		this.mtNumber++;
	}

	public void deleteMTSystemConfig(SystemConfig mtSystemConfig) {
		if (this.mtSystemConfigList == null) {
			return;
		}

		// Matching is by getMyBid, not by object identity, so every entry with that bid goes; a
		// null argument or a null bid on it throws NullPointerException.
		String deleteConfigBid = mtSystemConfig.getMyBid();

		for (int i = 0; i < this.mtSystemConfigList.size(); i++) {
			String cameraBid = this.mtSystemConfigList.get(i).getMyBid();

			// With bids A, A, B and A to delete: index 0 matches and is removed, i steps back to
			// -1 and returns to 0, the second A goes the same way, B stays, and mtNumber drops by
			// two.
			if (deleteConfigBid.equals(cameraBid)) {
				this.mtSystemConfigList.remove(i);
				this.mtNumber--;
				// stay on this index, the next entry has moved into it
				i--;
			}
		}
	}

	public int getMtNumber() {
		return mtNumber;
	}

	/**
	 * Sets the counter directly without touching the list.
	 */
	public void setMtNumber(int mtNumber) {
		this.mtNumber = mtNumber;
	}

	/*********** Support Multi Connection - END***********/

}
