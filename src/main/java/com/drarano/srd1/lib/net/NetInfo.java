/*
 * Finds the phone's network interfaces for multicast work: one interface to run on, and the set of
 * the phone's own addresses so that its own traffic can be recognised. The interface search walks
 * every interface once. It keeps the first loopback and the first other multicast-capable
 * candidate as fallbacks, and returns early on a wlan one. Both lookups swallow SocketException,
 * so a failure gives null or an empty or partial set rather than an exception.
 */
package com.drarano.srd1.lib.net;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The phone's network interfaces as the mDNS monitor needs them.
 */
public class NetInfo {
	Context mContext;

	public NetInfo(Context context) {
		mContext = context;
	}

	public WifiManager getWifiManager() {
		return (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The first interface that is up, multicast-capable, not loopback and has an IPv4 address,
	 * preferring one named wlan*. With none of those (no Wi-Fi, or a host with loopback only) the
	 * loopback interface is returned, so that the monitor still runs there.
	 */
	public NetworkInterface getFirstWifiInterface() {
		NetworkInterface found = null;
		NetworkInterface loopback = null;
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Down interfaces and those with only IPv6 are skipped before the loopback test,
				// so a loopback without IPv4 is never the fallback.
				if (!ni.isUp() || !hasIPv4(ni))
					continue;
				if (ni.isLoopback()) {
					if (loopback == null)
						loopback = ni;
					continue;
				}
				if (!ni.supportsMulticast())
					continue;
				// A wlan interface wins even after another candidate was kept; e.g. with eth0
				// listed before wlan0 and both up, wlan0 is returned.
				if (ni.getName().startsWith("wlan"))
					return ni;
				if (found == null)
					found = ni;
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Null only when no interface passed the checks, or the listing failed before one was
		// found.
		return (found != null) ? found : loopback;
	}

	static boolean hasIPv4(NetworkInterface ni) {
		for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
			if (addr instanceof Inet4Address)
				return true;
		}
		return false;
	}

	/**
	 * The addresses of the phone's own non-loopback interfaces; answers sent from them are the
	 * phone's own.
	 */
	public static Set<InetAddress> getLocalAddresses() {
		Set<InetAddress> addresses = new HashSet<InetAddress>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only loopback interfaces are left out, so IPv6 addresses and the addresses of
				// down interfaces are kept.
				if (ni.isLoopback())
					continue;
				addresses.addAll(Collections.list(ni.getInetAddresses()));
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return addresses;
	}
}
