/*
 * Mutable settings holder for one tunnel session: identifiers, server addresses, relay ports,
 * credentials, the starting role, a device and a keep-alive failure counter. Fields are set and
 * read through plain accessors with no validation.
 */
package com.drarano.framework.protocol.common;

public class SystemConfig {
	/* Tunnel Mode */
	public static final int	TUNNEL_MODE_SERVER	= 1;
	public static final int	TUNNEL_MODE_CLIENT	= 2;
	
	/**
	 * Public, and also written by setiServerRunState; there is no getter, so readers use the field
	 * directly.
	 */
	public int               iServerRunState;
	/**
	 * Raises the count by one with no upper bound; only resetFailedCount brings it back to zero.
	 */
	public void countFailedCount() {
		mKeepAliveFailedCount++;
	}
	public void resetFailedCount() {
		mKeepAliveFailedCount = 0;
	}
	public int getFailedCount() {
		return mKeepAliveFailedCount;
	}
	private boolean    useHttpTunnel = false;
	
	private int mKeepAliveFailedCount = 0;
	
	private String myBid;
	private String peerId;
	private String xStuntServerIp1;
	private String xStuntServerIp2;
	private String relayServerIp;
	/**
	 * setRelayPort stores the object it is given, so later changes through that object's setters
	 * show up here.
	 */
	private RelayPort relayPort;
	private int ndPort;
	
	/**
	 * Both stay null until set, so readers must handle the unset case.
	 */
	private String accessKey = null;
	private String authToken = null;
	
	/**
	 * Starts as TUNNEL_MODE_CLIENT; setInitialRole accepts any int, including values other than
	 * the two constants.
	 */
	private int initialRole = TUNNEL_MODE_CLIENT;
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
	public int getInitialRole() {
		return initialRole;
	}
	public void setInitialRole(int initialRole) {
		this.initialRole = initialRole;
	}
	public String getXStuntServerIp1() {
		return xStuntServerIp1;
	}
	public void setXStuntServerIp1(String xStuntServerIp1) {
		this.xStuntServerIp1 = xStuntServerIp1;
	}
	public String getXStuntServerIp2() {
		return xStuntServerIp2;
	}
	public void setXStuntServerIp2(String xStuntServerIp2) {
		this.xStuntServerIp2 = xStuntServerIp2;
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
	public void setiServerRunState(int iServerRunState) {
		this.iServerRunState = iServerRunState;
	}
	
	private Device device;
	public void setDevice(Device device) {
		this.device = device;
	}
	public Device getDevice() {
		return device;
	}
	
	public void setUseHttpTunnel(boolean bUseHttpTunnel) {
		this.useHttpTunnel = bUseHttpTunnel;
	}
	
	public boolean isUseHttpTunnel() {
		return this.useHttpTunnel;
	}
}
