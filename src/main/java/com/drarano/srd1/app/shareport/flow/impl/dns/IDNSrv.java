/*
 * Common contract for public-IP lookups: an implementation returns the address as a string, or
 * null when none was found.
 */
package com.drarano.srd1.app.shareport.flow.impl.dns;

public interface IDNSrv {
	public String getPublicIP();
}
