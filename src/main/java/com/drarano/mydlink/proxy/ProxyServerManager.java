/*
 * Keeps a pool of ProxyServer instances, capped at nine entries, keyed by the getMyBid value of
 * each server's tunnel config. allocProxyServer first replaces a slot whose server reports free
 * and otherwise appends; lookup, removal and closing all scan the pool linearly by that id. The
 * list is wrapped by Collections.synchronizedList, so each single call is atomic, but a scan
 * followed by set or add is not.
 */
package com.drarano.mydlink.proxy;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.util.Logers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyServerManager {
	List<ProxyServer> proxyServerPool = null;

	public ProxyServerManager() {
		super();
		// The initial capacity of 10 only sizes the backing array; the nine-entry cap is enforced
		// in allocProxyServer.
		proxyServerPool = Collections.synchronizedList(new ArrayList<ProxyServer>(10));
	}

	public ProxyServer allocProxyServer(Tunnel tunnel, Device device) {

		ProxyServer proxyServer = null;
		int i = 0;
		boolean isNewProxyServer = false;
		if (!proxyServerPool.isEmpty()) {
			for (i = 0; i < proxyServerPool.size(); i++) {
				proxyServer = proxyServerPool.get(i);
				if (proxyServer != null) {
					// A slot held by a free server is overwritten with a new ProxyServer, so other
					// entries keep their indexes.
					if (proxyServer.isFree()) {
						proxyServer = new ProxyServer(tunnel, device);
						proxyServerPool.set(i, proxyServer);
						Logers.d("new proxyServer added: uid = "
								+ proxyServer.getTunnel().getSystemConfig().getMyBid());
						isNewProxyServer = true;
						break;
					}
				}
			}
		}
		// When no slot was reused, i ends equal to the pool size (0 for an empty pool), so the new
		// server is appended at the end; with nine busy entries, i is 9 and no server is created.
		if (!isNewProxyServer) {
			if (i != 9) {
				Logers.d("----------Alloc new fresh proxy server----------");
				proxyServer = new ProxyServer(tunnel, device);
				proxyServerPool.add(i, proxyServer);
				Logers.d("new proxyServer added: uid = "
						+ proxyServer.getTunnel().getSystemConfig().getMyBid());
			} else {
				Logers.d("The alloc proxy server have reached max number, so current alloc failed!!!");
			}
		}
		return proxyServer;
	}

	public int closeAll() {
		for (int i = 0; i < proxyServerPool.size(); i++) {
			if (proxyServerPool.get(i) != null)
				proxyServerPool.get(i).closeProxy();
		}
		return 0;
	}

	public ProxyServer getProxyServer(String uid) {
		ProxyServer proxyServer = null;
		for (int i = 0; i < proxyServerPool.size(); i++) {
			proxyServer = proxyServerPool.get(i);
			if (proxyServer != null && proxyServer.getTunnel() != null
					&& proxyServer.getTunnel().getSystemConfig() != null
					&& uid.equals(proxyServer.getTunnel().getSystemConfig().getMyBid())) {
				Logers.d("get proxyServer from pool: uid = "
						+ proxyServer.getTunnel().getSystemConfig().getMyBid());
				return proxyServer;
			}
		}
		return null;
	}

	public ProxyServer removeProxyServer(String uid) {
		for (int i = 0; i < proxyServerPool.size(); i++) {
			if (proxyServerPool.get(i).getTunnel().getSystemConfig().getMyBid().equals(uid)) {
				return proxyServerPool.remove(i);
			}
		}
		return null;
	}

	/**
	 * Returns -1 when no server matches uid, and otherwise the closeProxy result; the entry leaves
	 * the pool only when that result is 0, so a server that fails to close stays findable.
	 */
	public int closeProxyServer(String uid) {
		ProxyServer proxyServer = getProxyServer(uid);
		int result = -1;
		if (proxyServer == null) {
			Logers.d("not fund server in closeProxyServer ");
			return result;
		}
		result = proxyServer.closeProxy();
		if (result == 0) {
			Logers.d("closeProxyServer "
					+ proxyServer.getTunnel().getSystemConfig().getMyBid());
			removeProxyServer(uid);
		}
		return result;
	}
}
