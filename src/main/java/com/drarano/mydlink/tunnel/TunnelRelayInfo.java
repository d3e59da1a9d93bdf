/*
 * Holds the relay address, type, id and an 8-byte code for a relay tunnel.
 */
package com.drarano.mydlink.tunnel;

import java.net.InetSocketAddress;

public class TunnelRelayInfo {
	
	private InetSocketAddress relayAddr;
	private int type;
	private String relayId;
	private byte[] code = new byte[8];
	
	public InetSocketAddress getRelayAddr() {
		return relayAddr;
	}
	
	public void setRelayAddr(InetSocketAddress newRelayAddr) {
		relayAddr = newRelayAddr;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int newType) {
		type = newType;
	}
	
	public String getRelayId() {
		return relayId;
	}
	
	public void setRelayId(String newRelayId) {
		relayId = newRelayId;
	}
	
	public byte[] getCode() {
		return code;
	}
	
	/**
	 * Copies the first 8 bytes into the held array, so a shorter array throws; getCode hands out
	 * that same array.
	 */
	public void setCode(byte[] newCode) {
		for (int i=0; i<8; i++) {
			code[i] = newCode[i];
		}
	}
}
