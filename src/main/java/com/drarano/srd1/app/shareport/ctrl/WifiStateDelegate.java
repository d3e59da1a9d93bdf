/*
 * Callback that receives a short text describing a network state change.
 */
package com.drarano.srd1.app.shareport.ctrl;

public interface WifiStateDelegate {
	
	public void wifiStateChanged(String state);
	
}
