/*
 * Callback of an asynchronous host-name lookup: an error text or an address.
 */
package com.drarano.srd1.lib.protocol;

/**
 * Result of a DDNSCtl query; exactly one of the two is called, on a worker thread.
 */
public interface IDDNSListener {
	void error(String sErr);

	void IpAddressRsp(String ip);
}
