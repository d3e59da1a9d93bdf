/*
 * Holds a control port and data port pair for each instance, plus one relay port string kept at
 * class level.
 */
package com.drarano.mydlink.util;

public class RelayPort {
	private  int ctrlPort;
	private  int dataPort;
	/**
	 * Static, so it is shared by every instance; it stays null until setRelayport runs.
	 */
	private static String relayport;

	public RelayPort(int ctrlPort, int dataPort) {
		this.ctrlPort = ctrlPort;
		this.dataPort = dataPort;
		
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
	public static void setRelayport(String port)
	{
		relayport = port;
	}
	public static String getRelayport()
	{
		return relayport;
	}
	
	
}
