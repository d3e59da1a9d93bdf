/*
 * Holds the tunnel settings in one object: STUN and relay server addresses, peer and own ids,
 * relay ports, credentials, the device and the tunnel role. Each value is set and read through
 * plain accessors with no checks, so object fields stay null until set. The exception is
 * servAdder, which starts as an empty string. A keep-alive failure counter goes up through
 * countFailedCount and back to zero through resetFailedCount.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;

/*
 * 系统全局配置数据
 */
public class SystemConfig {

	/**
	 * These are the values for initialRole, and the constructor starts every config in client
	 * mode.
	 */
	public static final int TUNNEL_MODE_SERVER = 1;
	public static final int TUNNEL_MODE_CLIENT = 2;
	public static final String TSA_VERSION = "1.4.2";
	/**
	 * Public and written here only by setiServerRunState; there is no getter, so reads go to the
	 * field directly.
	 */
	public int iServerRunState;
	private String xStuntServerIp1;
	private String xStuntServerIp2;
	private String relayServerIp;
	private String peerId;
	private String myBid;
	/**
	 * A port-pair object kept separate from the string mtRelayPort, which has its own accessors.
	 */
	private RelayPort relayPort;
	private String mtRelayPort;
	private int ndPort;
	private int initialRole;
	private boolean useHttpTunnel = false;
	private int mKeepAliveFailedCount = 0;
	private Device device;
	private String accessKey = null;
	private String authToken = null;
	/**
	 * Starts empty rather than null, so getServAddr returns "" until setServAddr is called.
	 */
	private String servAdder = "";

	public SystemConfig() {
		initialRole = TUNNEL_MODE_CLIENT;
	}

	/**
	 * Adds one for each failed keep-alive; the count only grows until resetFailedCount clears it.
	 */
	public void countFailedCount()
	{
		mKeepAliveFailedCount++;
	}

	public void resetFailedCount()
	{
		mKeepAliveFailedCount = 0;
	}

	public int getFailedCount()
	{
		return mKeepAliveFailedCount;
	}

	public String getMyBid() {
		return myBid;
	}

	public void setMyBid(String myBid) {
		this.myBid = myBid;
	}

	public String getPeerId() {
		return peerId;
	}

	public void setPeerId(String peerId) {
		this.peerId = peerId;
	}

	public String getMTRelayPort() {
		return mtRelayPort;
	}

	public void setMTRelayPort(String port) {
		mtRelayPort = port;
	}

	public int getInitialRole() {
		return initialRole;
	}

	public void setInitialRole(int initialRole) {
		this.initialRole = initialRole;
	}

	public String getXStuntServerIp1() {
		return xStuntServerIp1;
	}

	public void setXStuntServerIp1(String sStuntServerIp) {
		xStuntServerIp1 = sStuntServerIp;
	}

	public String getXStuntServerIp2() {
		return xStuntServerIp2;
	}

	public void setXStuntServerIp2(String sStuntServerIp) {
		xStuntServerIp2 = sStuntServerIp;
	}

	public String getRelayServerIp() {
		return relayServerIp;
	}

	public void setRelayServerIp(String relayServerIp) {
		this.relayServerIp = relayServerIp;
	}

	public RelayPort getRelayPort() {
		return relayPort;
	}

	public void setRelayPort(RelayPort relayPort) {
		this.relayPort = relayPort;
	}

	public int getNdPort() {
		return ndPort;
	}

	public void setNdPort(int ndPort) {
		this.ndPort = ndPort;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * set the running state for iServer
	 */
	public void setiServerRunState(int state) {
		this.iServerRunState = state;
	}

	public void setDevice(Device device) {
		this.device = device;

	}
	public Device getDevice()
	{
		return device;
	}

	public String getServAddr() {
		return servAdder;
	}

	public void setServAddr(String bidIp) {
		this.servAdder = bidIp;
	}

	public void setUseHttpTunnel(boolean useHttpTunnel) {
		this.useHttpTunnel = useHttpTunnel;
	}

	public boolean isUseHttpTunnel() {
		return useHttpTunnel;
	}
}
