/*
 * Resolves a host name to one IPv4 address without blocking the caller, within a time limit. Each
 * call starts a new thread. That thread submits the lookup to a one-thread executor and waits on
 * its future for at most timeoutMs. It then logs the result and calls exactly one listener method
 * from that thread.
 */
package com.drarano.srd1.lib.protocol;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolves a DDNS host name to its IPv4 address off the calling thread.
 */
public class DDNSCtl {

	/**
	 * Starts the lookup and returns at once. The listener gets IpAddressRsp with the dotted
	 * address, or error when the name has no IPv4 address or the lookup takes longer than
	 * timeoutMs.
	 */
	public void asyncQuery(final String domain, final int timeoutMs, final IDDNSListener l) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The separate executor lets the waiting thread give up at the deadline while the
				// lookup itself may still be blocked in the resolver.
				ExecutorService resolver = Executors.newSingleThreadExecutor();
				String ip = null;
				String err = null;
				try {
					Future<String> f = resolver.submit(new Callable<String>() {
						@Override
						public String call() throws Exception {
							// The first IPv4 address in the resolver's order is taken; IPv6
							// addresses are passed over.
							for (InetAddress addr : InetAddress.getAllByName(domain)) {
								if (addr instanceof Inet4Address)
									return addr.getHostAddress();
							}
							return null;
						}
					});
					ip = f.get(timeoutMs, TimeUnit.MILLISECONDS);
					if (ip == null)
						err = "no IPv4 address for " + domain;
				} catch (TimeoutException e) {
					err = "timeout";
				} catch (Exception e) {
					// ExecutionException wraps the lookup's own failure, such as an unknown host,
					// so that cause is reported when there is one.
					err = (e.getCause() != null) ? e.getCause().toString() : e.toString();
				} finally {
					// shutdownNow interrupts a lookup still running after a timeout, so the
					// executor's thread is asked to end rather than left waiting.
					resolver.shutdownNow();
				}
				Log.i("ddns", domain + " -> " + ((ip != null) ? ip : err));
				if (ip != null)
					l.IpAddressRsp(ip);
				else
					l.error(err);
			}
		}).start();
	}
}
