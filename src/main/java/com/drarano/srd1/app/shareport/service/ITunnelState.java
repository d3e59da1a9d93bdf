/*
 * Callbacks reporting connection outcomes: tunnel errors with device, connection state and error
 * code; send errors; direct-server lookup success, failure or lack of support; DRWS login and
 * re-login results over the tunnel or direct path; plus GPS, local IP, standby port change and
 * background-readiness notices.
 */
package com.drarano.srd1.app.shareport.service;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;

public interface ITunnelState
{
	// tunnel error
	public void onTunnelError(Device device, TunnelWorker.TunnelConnState eConnState, TunnelWorker.TunnelErrorCode eErrorCode);
	
	// send error
	public void onSendError(int nStatus, String szMsg);
	
	public void onGetDirectServerError(DrwsSvrInfo info);
	public void onGetDirectServerSuccess(DrwsSvrInfo info);
	public void onNotSupportGetDirectServer();
	
	public void onTunnelDrwsLoginError(int nStatus, String szMsg);
	public void onTunnelDrwsLoginSuccess();
	public void onTunnelDrwsReLoginError(int nStatus, String szMsg);
	public void onTunnelDrwsReLoginSuccess();
	public void onDirectDrwsLoginError(int nStatus, String szMsg);
	public void onDirectDrwsLoginSuccess();
	void onGPSNotSupported();
	void onGetLocalRealIpError();
	void onStandbyChangePort();
	void onReadyWishportBackground();
}
