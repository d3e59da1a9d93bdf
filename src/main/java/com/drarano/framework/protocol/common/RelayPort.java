/*
 * Holds a control port and a data port set at construction, plus a relay port kept as a string
 * that reads "-1" until setRelayport is called.
 */
package com.drarano.framework.protocol.common;

public class RelayPort {
	private int ctrlPort;
	private int dataPort;
	private String relayport = "-1";
	
	public RelayPort(int control, int data) {
		this.ctrlPort = control;
		this.dataPort = data;
	}
	
	public int getCtrlPort() {
		return ctrlPort;
	}
	
	public void setCtrlPort(int ctrlPort) {
		this.ctrlPort = ctrlPort;
	}
	
	public int getDataPort() {
		return dataPort;
	}
	
	public void setDataPort(int dataPort) {
		this.dataPort = dataPort;
	}
	
	public void setRelayport(String port) {
		this.relayport = port;
	}
	
	public String getRelayport() {
		return relayport;
	}
}
