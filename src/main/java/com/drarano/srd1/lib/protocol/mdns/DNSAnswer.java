/*
 * One parsed DNS record: its owner name and type are public fields, and its decoded data and port
 * are read through getters.
 */
package com.drarano.srd1.lib.protocol.mdns;

/**
 * One resource record of a received packet. rdataString is the target name of a PTR or SRV record
 * and the strings of a TXT record joined with "//".
 */
public class DNSAnswer {
	public String name;
	public DNSComponent.Type type;
	public String rdataString = "";
	int port;

	public String getName() {
		return name;
	}

	/** The port of an SRV record, 0 for other types. */
	public int getPort() {
		return port;
	}

	public String getRdataString() {
		return rdataString;
	}
}
