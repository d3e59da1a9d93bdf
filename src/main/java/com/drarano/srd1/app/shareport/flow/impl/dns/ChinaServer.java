/*
 * IDNSrv implementation that finds no address: getPublicIP always returns null.
 */
package com.drarano.srd1.app.shareport.flow.impl.dns;

public class ChinaServer implements IDNSrv {

	@Override
	public String getPublicIP() {
		return null;
	}
}
