/*
 * Plain holder for one device's record: names, local and UPnP endpoints, online state, capability
 * bits, temporary credentials, port arrays and two SystemConfig slots. Setters fill it and getters
 * read it back. Logic beyond plain storage sits in three places: getInfoMaskString formats
 * infoMask as hex, getDeviceInfo fills blank port strings with defaults, and isSupportHttps tests
 * one capability bit.
 */
package com.drarano.framework.protocol.common;

public class Device {
	private String deviceName;
	private String deviceModel;
	private String lastAccessTime;
	private String  devicePassword;
	/**
	 * Starts at TUNNEL_SERVC_TYPE_DEFAULT_2 (0x400) until setServcType replaces it; nothing checks
	 * a new value against the flag constants.
	 */
	private int servcType = TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT_2;
	private String mInterface;
	private String  localIP;
	private int  localPort;
	private int  upnpPort;
	private String  upnpIP;
	private String  mac;
	private int  mydlinkno;
	private String site;
	private String rip;

	private boolean  online;
	private int      cap;
	private String   tempAccount;
	private String   tempPassword;
	private String[] deviceInfo;

	private int[] shareport;
	private int[] liveView;
	private int[] spc;
	private int   index;
	private int   infoMask;


	private SystemConfig[] systemConfigs;

	private int  upview;
	private int  upplay;

	/**
	 * Each constant is a distinct single bit from 0x01 to 0x1000, so values can be combined with |
	 * and tested with &; for example, 0x01 | 0x04 = 0x05.
	 */
	public static class TunnelServcType
	{
		public static final int TUNNEL_SERVC_TYPE_HTTP 			 = 0x01;
		public static final int TUNNEL_SERVC_TYPE_HTTPS 		 = 0x02;
		public static final int TUNNEL_SERVC_TYPE_UPVIEW		 = 0x04;
		public static final int TUNNEL_SERVC_TYPE_UPPLAY		 = 0x08;
		public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTP = 0x10;
		public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS= 0x20;
		public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP	 = 0x40;
		public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS = 0x80;
		public static final int TUNNEL_SERVC_TYPE_SHAREPORT_CHECK = 0x100;
		public static final int TUNNEL_SERVC_TYPE_DEFAULT_1 	 = 0x200;
		public static final int TUNNEL_SERVC_TYPE_DEFAULT_2 	 = 0x400;
		public static final int TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT= 0x800;
		public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT = 0x1000;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(String lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	/**
	 * Stores the caller's array itself, as do setLiveView and setSpc, and the getters return that
	 * same array, so a change made through either reference is seen by both.
	 */
	public void setSharePort(int[] ports)
	{
		shareport = ports;
	}

	public int[] getSharePort()
	{
		return shareport;
	}

	public void setRip(String ip)
	{
		rip = ip;
	}
	public String getRip()
	{
		return rip;
	}

	public void setUpview(int upview)
	{
		this.upview = upview;
	}
	public int getUpview()
	{
		return upview;
	}

	public void setUpplay(int upplay)
	{
		this.upplay = upplay;
	}
	public int getUpplay()
	{
		return upplay;
	}

	public void setServcType(int type)
	{
		servcType = type;
	}
	public int getServcType()
	{
		return servcType;
	}
	/**
	 * Pads the uppercase hex of infoMask to at least three characters. For example, 10 gives "A"
	 * then "00A", 0x1F gives "01F" and 0x1234 stays "1234". A negative mask gives eight hex digits
	 * with no padding.
	 */
	public String getInfoMaskString()
	{

		String infostr = Integer.toHexString(infoMask).toUpperCase();
		if(infostr.length()== 1){
			infostr = "00" + infostr;
		}
		else if(infostr.length() == 2){
			infostr = "0" + infostr;
		}

		return infostr;
	}
	public void setInfoMask(int mask){

		infoMask = mask;

	}
	public int  getInfoMask (){

		return infoMask;
	}

	public String getDeviceModel()
	{
		return deviceModel;
	}

	public void setDeviceModel(String model)
	{
		deviceModel = model;
	}
	public int  getCap()
	{
		return cap;
	}

	public String  getDeviceName()
	{
		return deviceName;
	}

	public String  getDevicePassword()
	{
		return devicePassword;
	}

	public String  getInterface()
	{
		return mInterface;
	}

	public String  getLocalIP()
	{
		return localIP;
	}

	public int  getLocalPort()
	{
		return localPort;
	}

	public String  getMac()
	{
		return mac;
	}

	public int  getMydlinkno()
	{
		return mydlinkno;
	}

	public boolean getOnline()
	{
		return online;
	}
	public String getSite()
	{
		return site;
	}
	public String getUpnpIP()
	{
		return upnpIP;
	}
	public int getUpnpPort()
	{
		return upnpPort;
	}
	/**
	 * Creates a four-slot array on first use. It writes "80" into null or empty slots 0 and 2 and
	 * "443" into slots 1 and 3, changing the stored array in place. An array passed to
	 * setDeviceInfo needs at least four entries, or this throws ArrayIndexOutOfBoundsException.
	 */
	public String[] getDeviceInfo()
	{
		if(deviceInfo == null)
		{
			deviceInfo = new String[4];
		}
		if(deviceInfo[0] == null || deviceInfo[0].equals("")){
			deviceInfo[0] = "80";
		} if(deviceInfo[1] == null || deviceInfo[1].equals("")){
			deviceInfo[1] = "443";
		}
		if(deviceInfo[2] == null || deviceInfo[2].equals("")){
			deviceInfo[2] = "80";
		} if(deviceInfo[3] == null || deviceInfo[3].equals("")){
			deviceInfo[3] = "443";
		}
		return deviceInfo;
	}
	public void setCap(int newCap)
	{
		cap = newCap;
	}

	public void setDeviceName(String newDeviceName)
	{
		deviceName = newDeviceName;
	}

	public void setDevicePassword(String newDevicePassword)
	{
		devicePassword = newDevicePassword;
	}

	public void setInterface(String newInterface)
	{
		mInterface = newInterface;
	}

	public void setLocalIP(String newLocalIP)
	{
		localIP = newLocalIP;
	}
	public void setLocalPort(int newPort)
	{
		localPort = newPort;
	}
	public void setMac(String newMac)
	{
		mac = newMac;
	}

	public String getTempAccount()
	{
		return tempAccount;
	}


	public String getTempPassword()
	{
		return tempPassword;
	}

	public void setMydlinkno(int newMydlinkno)
	{
		mydlinkno = newMydlinkno;
	}
	/**
	 * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setOnline(Boolean newOnline)
	{
		online = newOnline;
	}
	public void setSite(String newSite)
	{
		site = newSite;
	}
	public void setUpnpIP(String newUpnpIP)
	{
		upnpIP =  newUpnpIP;
	}
	public void setUpnpPort(int newUpnpPort)
	{
		upnpPort = newUpnpPort;
	}
	public void setDeviceInfo(String[] newDeviceInfo)
	{
		deviceInfo = newDeviceInfo;
	}
	/**
	 * Always allocates exactly two SystemConfig slots, both null until set.
	 */
	public Device()
	{
		systemConfigs = new SystemConfig[2];
	}
	/**
	 * index must be 0 or 1 to fit the two-slot array from the constructor; getSystemConfig has the
	 * same range.
	 */
	public void setSystemConfig(SystemConfig sysConfig,int index)
	{
		systemConfigs[index] = sysConfig;
	}

    public int getSystemConfigSize(){
        return systemConfigs.length;
    }
	public SystemConfig getSystemConfig(int index)
	{
		return systemConfigs[index];
	}
	public void setTempAccount(String desAccount)
	{
		tempAccount = desAccount;
	}
	public void setTempPassword(String newTempPassword)
	{
		tempPassword = newTempPassword;
	}
	public int[] getLiveView()
	{
		return liveView;
	}
	public void setLiveView(int[] sport)
	{
		liveView = sport;
	}
	public int[] getSpc()
	{
		return spc;
	}
	public void setSpc(int[] sport)
	{
		spc = sport;
	}
	/**
	 * True when bit 0x02 of cap is set, the same bit value as TUNNEL_SERVC_TYPE_HTTPS; for
	 * example, cap 0x06 gives true and 0x05 gives false.
	 */
	public boolean isSupportHttps()
	{
		return ((getCap()&0x02)!=0);
	}

	public enum TunnelConnType {
		TUNNEL_CONN_TYPE_INIT,
		TUNNEL_CONN_TYPE_UNKNOW,
		TUNNEL_CONN_TYPE_LOCAL,
		TUNNEL_CONN_TYPE_REMOTE,
		TUNNEL_CONN_TYPE_RELAY

	}
}
