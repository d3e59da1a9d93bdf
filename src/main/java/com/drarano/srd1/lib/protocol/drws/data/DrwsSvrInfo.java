/*
 * Holds the address a direct-server query returned, with its status and error number, filled by
 * setters and read by getters.
 */
package com.drarano.srd1.lib.protocol.drws.data;

/**
 * The GetDirectServer reply. status starts empty and errno at -1, which stays when the reply
 * carries no errno.
 */
public class DrwsSvrInfo {
	String status = "";
	int errno = -1;
	String serverIP;
	/**
	 * The port is kept as the text received, so callers must parse it before using it as a number.
	 */
	String port;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getErrno() {
		return errno;
	}

	public void setErrno(int errno) {
		this.errno = errno;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}
}
