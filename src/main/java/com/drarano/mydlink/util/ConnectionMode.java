/*
 * Lists the connection modes; the constants carry no fields or behaviour.
 */
package com.drarano.mydlink.util;

public enum ConnectionMode {
	LocalConnect,
	RemoteConnect,
	Legacy20472048,
	HttpTunnel,
	Legacy44380

}
