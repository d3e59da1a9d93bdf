/*
 * Receives tunnel and login callbacks from SharePortService, keeps the shared state in FM (drws
 * instance, link mode, direct ip and port) up to date, and posts FlowEngine.Stage messages to the
 * IPC handler. On the success path, tunnel login asks for the direct server, the reported server's
 * ip and port are recorded and used for a direct login, and the direct login switches to direct
 * mode. When the direct steps fail, the flow stays in relay mode and still reports
 * CHECK_DRWS_LOGIN_OK; tunnel failures stop the tunnel and post an error code.
 */
package com.drarano.srd1.app.shareport.flow.impl;

import android.os.Handler;
import android.util.Log;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.service.ITunnelState;
import com.drarano.srd1.app.shareport.service.SharePortService;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

class TunnelListener implements ITunnelState {
	SharePortService mShareportService;
	Handler mIPCHandler;
	String mDirectIP;
	int mDirectPort;

	public TunnelListener(SharePortService service, Handler handler) {
		mDirectIP = "127.0.0.1";
		mDirectPort = 0;
		mShareportService = service;
		mIPCHandler = handler;
	}
	@Override
	public void onTunnelError(Device device, TunnelWorker.TunnelConnState connState, TunnelWorker.TunnelErrorCode code) {
		Log.i("tag", "onTunnelError Device=" + device.get_device_name() + " code=" + code.name());
		mShareportService.stopTunnel();
		// The error code name is wrapped as "[mC<name>]" for SHOW_WM_SEND_ERROR_CODE.
		String str = "[mC" + code.name() + "]";
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.SHOW_WM_SEND_ERROR_CODE.ordinal(), str));
	}
	@Override
	public void onSendError(int id, String error) {
		Log.i("tag", "onSendError id=" + id + ", Error=" + error);
		mShareportService.stopTunnel();
		// The id is boxed as a Long in msg.obj.
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.SHOW_WM_ERROR_CODE.ordinal(), (long) id));
	}
	@Override
	public void onTunnelDrwsLoginSuccess() {
		Log.i("tag", "onTunnelDrwsLoginSuccess");

		// The drws instance is stored before relay mode is set and the direct-server lookup
		// starts.
		FM.setDrws(mShareportService.getDrws());

		FM.setLinkState(FM.MODE_RELAY);
		mShareportService.getDirectServer();
	}
	@Override
	public void onTunnelDrwsLoginError(int id, String error) {
		Log.i("tag", "onTunnelDrwsLoginError,id=" + id + ",Err=" + error);
		mShareportService.stopTunnel();
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.SHOW_WM_SEND_ERROR_CODE.ordinal(), "[9002]"));
	}
	@Override
	public void onDirectDrwsLoginSuccess() {
		Log.i("tag", "onDirectDrwsLoginSuccess");

		FM.setDrws(mShareportService.getDrws());
		mShareportService.stopTunnel();
		FM.setLinkState(FM.MODE_DIRECT);
		// If onGetDirectServerSuccess never ran, the direct ip and port come from
		// FM.getKeepChangePortInfo().
		if(mDirectIP.equals("127.0.0.1") && mDirectPort == 0){
			SettingInfo tSetting = FM.getKeepChangePortInfo();
			FM.setDirectIP(tSetting.getIp());
			FM.setDirectPort(tSetting.getPort());
		}else{
			
			FM.setDirectIP(mDirectIP);
			FM.setDirectPort(mDirectPort);
		}
		
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.CHECK_DRWS_LOGIN_OK.ordinal()));
	}
	@Override
	public void onDirectDrwsLoginError(int id, String error) {
		Log.i("tag", "onDirectDrwsLoginError,id=" + id + ",Err=" + error);
		// A failed direct login stops nothing here; it falls back to a tunnel re-login.
		mShareportService.tunnelDrwsReLogin();
	}
	@Override
	public void onTunnelDrwsReLoginSuccess() {
		Log.i("tag", "onTunnelDrwsReLoginSuccess");

		FM.setDrws(mShareportService.getDrws());
		FM.setLinkState(FM.MODE_RELAY);
		// A successful relay re-login is still reported as CHECK_DRWS_LOGIN_OK.
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.CHECK_DRWS_LOGIN_OK.ordinal()));
	}
	@Override
	public void onTunnelDrwsReLoginError(int id, String error) {
		Log.i("tag", "onTunnelDrwsReLoginError,id=" + id + ", Err=" + error);
		mShareportService.stopTunnel();
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.SHOW_WM_SEND_ERROR_CODE.ordinal(), "[9002]"));
	}
	@Override
	public void onGetDirectServerSuccess(DrwsSvrInfo info) {
		Log.i("tag", "onGetDirectServerSuccess");

		mDirectIP = info.getServerIP();
		// Integer.valueOf throws NumberFormatException if the port string is not numeric; the port
		// is parsed a second time for the login call.
		mDirectPort = Integer.valueOf(info.getPort());
		mShareportService.driectDrwsLogin(info.getServerIP(), Integer.valueOf(info.getPort()));
		
	}
	@Override
	public void onGetDirectServerError(DrwsSvrInfo info) {
		Log.i("tag", "onGetDirectServerError");

		// A failed direct-server lookup keeps the relay link and reports success, so the flow
		// continues over the tunnel.
		FM.setLinkState(FM.MODE_RELAY);
		FM.setDrws(mShareportService.getDrws());
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.CHECK_DRWS_LOGIN_OK.ordinal()));
	}
	@Override
	public void onGetLocalRealIpError() {
		Log.i("tag", "onGetLocalRealIpError");

		FM.setLinkState(FM.MODE_RELAY);
		FM.setDrws(mShareportService.getDrws());
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.CHECK_DRWS_LOGIN_OK.ordinal()));
	}
	@Override
	public void onGPSNotSupported() {
	}
	@Override
	public void onReadyWishportBackground() {
		Log.i("tag", "Flow20Impl.onReadyWishportBackground");
		FM.setLinkState(FM.MODE_RELAY);
		// Readiness for a background retry is reported to the handler as FOREGROUND_GET_DA_FAIL.
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.FOREGROUND_GET_DA_FAIL.ordinal()));
	}
	@Override
	public void onNotSupportGetDirectServer() {
		Log.i("tag", "Flow20Impl.onNotSupportGetDirectServer");
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.CHECK_DRWS_LOGIN_OK.ordinal()));
	}
	@Override
	public void onStandbyChangePort() {
		Log.i("tag", "Flow20Impl.onStandbyChangePort");

		// The direct ip and port come from the kept change-port info before
		// FOREGROUND_GET_DA_SUCCESS is posted.
		SettingInfo tSetting = FM.getKeepChangePortInfo();
		FM.setDirectIP(tSetting.getIp());
		FM.setDirectPort(tSetting.getPort());
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(FlowEngine.Stage.FOREGROUND_GET_DA_SUCCESS.ordinal()));
	}
}
