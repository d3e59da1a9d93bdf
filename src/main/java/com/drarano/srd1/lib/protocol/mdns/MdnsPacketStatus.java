/*
 * Adds an online flag, false until set, to the base mDNS packet.
 */
package com.drarano.srd1.lib.protocol.mdns;

public class MdnsPacketStatus extends MdnsPacket{
	boolean online;
	
	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
