/*
 * Callbacks for a service becoming connected or disconnected.
 */
package com.drarano.srd1.app.shareport.service;

import android.app.Service;

public interface IServiceDelegate {
	public void onServiceConnected(Service service);
	
	public void onServiceDisconnect(Service service);
}
