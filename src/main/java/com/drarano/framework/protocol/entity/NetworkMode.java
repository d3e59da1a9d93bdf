/*
 * Integer codes for DHCP (0), PPPoE (1) and static IP (2) addressing.
 */
package com.drarano.framework.protocol.entity;

public class NetworkMode {
	public static final int DHCP = 0;
	public static final int PPPOE = 1;
	public static final int STATIC_IP = 2;
}
