/*
 * Integer codes for a wired (0) or wireless (1) connection.
 */
package com.drarano.framework.protocol.entity;

public class ConnectionMode{
	public static final int WIRED_CONNECTED = 0;
	public static final int WIRELESS_CONNECTED = 1;
}
