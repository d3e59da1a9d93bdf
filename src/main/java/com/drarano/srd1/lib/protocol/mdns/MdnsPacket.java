/*
 * Plain holder that pairs a responder's address with a name and a port taken from its answers; the
 * mac field has no accessor here.
 */
package com.drarano.srd1.lib.protocol.mdns;

import java.net.InetAddress;

/**
 * One mDNS answer: the address it came from, the service or instance name and a port.
 */
public class MdnsPacket {
	InetAddress address;
	String name;
	int port;
	String mac;

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
