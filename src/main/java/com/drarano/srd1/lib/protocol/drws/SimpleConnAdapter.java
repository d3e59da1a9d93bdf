/*
 * Holds the settings of one HTTP request and hands them to HttpConn through the HttpAdapter
 * getters. Address, port, id and password come from the constructor. Path symbol, command, method,
 * cookie, content type, timeouts and flags start at the field defaults, and the setters can change
 * them before the connection reads them. Each interface method returns its matching field
 * unchanged.
 */
package com.drarano.srd1.lib.protocol.drws;

import com.drarano.srd1.lib.net.HttpConn;

public class SimpleConnAdapter implements HttpConn.HttpAdapter{
	/**
	 * symbol is the API path segment returned by symbolForConnection; cmd starts empty and is set
	 * per request through setCmd.
	 */
	String  symbol  = "dws/api", ip = "192.168.100.1", port = "8181",
            id = "admin",pwd = "",cmd = "";
	
	boolean multiPart = false;
	
	/**
	 * Both timeouts default to 60 * 1000 = 60000 and are returned by timeOutForConnection and
	 * timeOutForRead.
	 */
	int timeOutForConnect =  60 * 1000;
	int timeOutForRead = 60 * 1000;
	
	/**
	 * Requests default to GET with no cookie, no content type, caching off and doOutput false.
	 */
	HttpConn.ConnType connType= HttpConn.ConnType.GET;
	String cookie = null, contentType = null;
	boolean useCache = false, doOutput = false;
	
	public SimpleConnAdapter(String id, String pwd, String ip, String port) {
		this.id = id;
		this.pwd = pwd;
		this.ip = ip;
		this.port = port;
	}
	
	public int getTimeOutForConnect() {
		return timeOutForConnect;
	}

	public void setTimeOutForConnect(int timeOutForConnect) {
		this.timeOutForConnect = timeOutForConnect;
	}

	public int getTimeOutForRead() {
		return timeOutForRead;
	}

	public void setTimeOutForRead(int timeOutForRead) {
		this.timeOutForRead = timeOutForRead;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	/**
	 * Returns the same field as isMultiPart.
	 */
	public boolean multiPart() {
		return multiPart;
	}

	public void setMultiPart(boolean multiPart) {
		this.multiPart = multiPart;
	}
	
	public boolean isUseCache() {
		return useCache;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public boolean isDoOutput() {
		return doOutput;
	}

	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public void setConnType(HttpConn.ConnType a_enConnType)
	{
		this.connType = a_enConnType;
	}
	
	public void setCookie(String a_szCookie)
	{
		this.cookie = a_szCookie;
	}

	public void setContentType(String a_szContentType)
	{
		this.contentType = a_szContentType;
	}
	
	@Override
	public String symbolForConnection() {
		return symbol;
	}
	
	@Override
	public String ipForConnection() {
		return ip;
	}
	@Override
	public String portForConnection() {
		return port;
	}
	@Override
	public String idForConnection() {
		return id;
	}
	@Override
	public String passwordForConnection() {
		return pwd;
	}
	@Override
	public String commandForConnection() {
		return cmd;
	}
	@Override
	public boolean isMultiPart() {
		return multiPart;
	}

	@Override
	public HttpConn.ConnType getConnType()
	{
		return this.connType;
	}

	@Override
	public String getCookie()
	{
		return this.cookie;
	}

	@Override
	public String getContentType()
	{
		return this.contentType;
	}

	@Override
	public boolean useCaches() {
		return this.useCache;
	}

	@Override
	public boolean doOutput() {
		return this.doOutput;
	}

	@Override
	public int timeOutForRead() {
		return this.timeOutForRead;
	}

	@Override
	public int timeOutForConnection() {
		return this.timeOutForConnect;
	}
}
