/*
 * Keeps a pool of Tunnel objects, reusing free ones and adding new ones up to a cap, and stops,
 * checks and closes them by the bid in each tunnel's SystemConfig. getTunnel and checkTunnel act
 * on the first tunnel whose bid matches. Most methods are synchronized on the manager, so a scan
 * and its removals happen under one lock.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TunnelManager {
	
	/**
	 * Wrapped as a synchronized list; a null slot is treated by allocTunnel as the end of the used
	 * part.
	 */
	List<Tunnel> tunnelPool = null;
	
	public TunnelManager() {
		tunnelPool = Collections.synchronizedList(new ArrayList<Tunnel>(10));
	}
	
	//return:
	//	0		泛指操做成功
	//  other	其它类型的错误
	public synchronized int closeAll() {
		for (int i=0; i<tunnelPool.size(); i++) {
			if (tunnelPool.get(i) != null) {
				Tunnel tunnel = tunnelPool.get(i);
				// Type 0 tunnels stop their pin-pon first and all others their relay, before the
				// tunnel is closed.
				if (tunnel.getTunnelType() == 0) {
					tunnel.pinPonStop();
				} else {
					tunnel.relayStop();
				}
				tunnel.closeTunnel();
				tunnelPool.remove(i);
				// the next tunnel has moved into slot i
				i--;
			}
		}
		return 0;
	}
	public synchronized Tunnel allocTunnel(SystemConfig systemConfig) {
		boolean reuseTunnel = false;
		Tunnel retVal       = null;
		int i               = 0;
		
		if (!tunnelPool.isEmpty()) {
			// every free tunnel is reset; the last one found is returned
			for (i=0; i<tunnelPool.size(); i++) {
				if (tunnelPool.get(i) != null && tunnelPool.get(i).isFree()) {
					Common.LOG_DEBUG(this.getClass().getName(), "allocTunnel", "Reuse Tunnel ["+i+"]");
					reuseTunnel = true;
					retVal      = tunnelPool.get(i);
					retVal.reset();
				}
				if (tunnelPool.get(i) == null) {
					break;
				}
			}
		}
		// The scan ends at index 9 only when it hit a null there, or when the pool holds exactly
		// nine tunnels with none free; that is what refuses a new tunnel.
		if (reuseTunnel == false && i == 9) {
			Logers.d("Had reached the max tunnel number! So return alloc failed!");
			return null;
		}

		if (reuseTunnel == false) {
			Common.LOG_DEBUG(this.getClass().getName(), "allocTunnel", "tunnelPool.add new tunnel ["+i+"]");
			retVal = new Tunnel(systemConfig);
			// Inserted where the scan stopped: appended after a full scan, or just before the
			// first null slot.
			tunnelPool.add(i, retVal);
		}
		
		return retVal;
	}
	
	
	public synchronized Tunnel getTunnel(String bid) {
		Tunnel retVal = null;
		for (int i=0; i<tunnelPool.size(); i++) {
			if (tunnelPool.get(i).getSystemConfig().getMyBid().equals(bid)) {
				retVal = tunnelPool.get(i);
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Keeps scanning after a removal and returns the last tunnel removed, or null.
	 */
	public synchronized Tunnel removeTunnel(String bid) {
		Tunnel retVal = null;
		for (int i=0; i<tunnelPool.size(); i++) {
			if (tunnelPool.get(i).getSystemConfig().getMyBid().equals(bid)) {
				retVal = tunnelPool.remove(i);
			}
		}
		return retVal;
	}

	//return:
	//	-1      未找到tunnel
	//	0		泛指操做成功
	//  other	其它类型的错误
	public synchronized int closeTunnel(String bid) {
		Tunnel tunnel = getTunnel(bid);
		if (tunnel != null) {
			if (tunnel.getTunnelType() == 0) {
				tunnel.pinPonStop();
			} else {
				tunnel.relayStop();
			}
			Logers.d("closeTunnel, fund the tunnel " + tunnel.getSystemConfig().getMyBid());
			int ret = tunnel.closeTunnel();
			// Only a tunnel that closed with result 0 leaves the pool; with any other code it
			// stays listed.
			if(ret == 0){
				removeTunnel(bid);
			}
			return ret;
		}
		Logers.d("closeTunnel, not fund the tunnel");
		return -1;
	}
	
	public int checkTunnel(String bid) {
		int ret = -1;
		for (int i=0; i<tunnelPool.size(); i++) {
			if (tunnelPool.get(i).getSystemConfig().getMyBid().equals(bid)) {
				ret = tunnelPool.get(i).checkTunnel();
				break;
			}
		}
		return ret;
	}
	
	public int serverHealth(String mydlinkSvrAddr, String relaySvrAddr, String toServer, RelayPort stRelayPort) {
		int ret = 0;
		int nServerHealth = 0;
		
		// Makes a single attempt, and any nonzero result from the relay check becomes -11, so the
		// method returns 0 or -11.
		for(int i=1; i<=1; i++) {			
			nServerHealth = RelayTunnelConnection.serverHealth(toServer, stRelayPort.getCtrlPort(),5);
			if(nServerHealth == 0) {
				break;
			}
			Common.LOG_DEBUG(this.getClass().getName(), "serverHealth", "Relay Server Fail in try ["+i+"]");
			nServerHealth = -11;
		}
		
		if(nServerHealth != 0) {
			ret = nServerHealth;
		}
		
		return ret;
	}
}
