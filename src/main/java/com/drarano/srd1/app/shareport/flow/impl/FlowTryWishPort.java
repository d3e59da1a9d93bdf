/*
 * Runs a Handler-driven state machine that looks for a working direct port. It gets the location,
 * picks a public-IP lookup server from the country code, then probes the resolved IP on three
 * ports and counts the failed responses. When the count reaches RspObservable's maximum, update()
 * loads the kept login data into FM.getDrws() and, in foreground mode, tells IWishportNotify to
 * retry in the background. tryPortInBackgroung then probes a second port set, and depends on
 * ipFromServer and bDARspTimeout left by the earlier foreground run. A usable probe answer leads
 * to CheckDrwsLogin, and the first login OK passes the direct settings to standbyToChangePort.
 */
package com.drarano.srd1.app.shareport.flow.impl;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.debug.DebugPacket;
import com.drarano.srd1.app.shareport.flow.impl.dns.AWServer;
import com.drarano.srd1.app.shareport.flow.impl.dns.ChinaServer;
import com.drarano.srd1.app.shareport.flow.impl.dns.DynServer;
import com.drarano.srd1.app.shareport.flow.stage.CheckDrwsLogin;
import com.drarano.srd1.app.shareport.flow.stage.GetDirectServer;
import com.drarano.srd1.app.shareport.flow.stage.GetLocation;
import com.drarano.srd1.app.shareport.flow.stage.GetPublicIP;
import com.drarano.srd1.app.shareport.service.IWishportNotify;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;

import java.util.Observable;
import java.util.Observer;

public class FlowTryWishPort extends FlowEngine.FlowHandler implements Observer {
	FlowDelegate mDelegate;
	RspObservable rspObservable;
	IWishportNotify wishportNotify;
	String ipFromServer;
	/**
	 * Counts failed probe responses; update() compares it with the observable's maximum to decide
	 * whether to stop observing. It is reset in the null-IP branch and in tryPortInBackgroung, not
	 * on START.
	 */
	int errCount = 0;
	
	boolean isTryDrwsOk;
	boolean needTryPort;
	boolean isTryInBackground;
	boolean bDARspTimeout;
	
	boolean bWishportDebug;

	public FlowTryWishPort(FlowDelegate delegate) {
		mDelegate = delegate;
		rspObservable = new RspObservable();
		// The foreground maximum of 3 matches the three ports probed for each resolved IP.
		rspObservable.setMaxCount(3);
		rspObservable.addObserver(this);
	}

	public void regWishportNotify(IWishportNotify notify) {
		wishportNotify = notify;
	}
	
	/**
	 * Supplies CheckDrwsLogin with a SettingInfo that points at the probed direct ip and port, so
	 * the login check tests that address instead of mDelegate's own settings.
	 */
	class DirectFlowDelegate implements FlowDelegate {
		Context ctx;
		SettingInfo info;
		boolean isTerminate;
		public DirectFlowDelegate(Context ctx, SettingInfo info, boolean isTerminate) {
			this.ctx = ctx;
			this.info = info;
			this.isTerminate = isTerminate;
		}
		public boolean isTerminateTask() {
			return isTerminate;
		}
		public Context getContext() {
			return ctx;
		}
		public SettingInfo getSettingInfo() {
			return info;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.what must be a FlowEngine.Stage ordinal; any other value makes values()[...] throw
		// ArrayIndexOutOfBoundsException.
		FlowEngine.Stage state = FlowEngine.Stage.values()[msg.what];

		switch (state) {
		// Only the per-run flags are reset here; errCount and the observable's count keep their
		// values.
		case START:{
			isTryInBackground = false;
			isTryDrwsOk = false;
			needTryPort = true;
			bDARspTimeout = false;
			runStage(new GetLocation());
		}break;
		case COUNTRY_CODE_RSP:
			// A missing or non-String country code falls back to AWServer, the same as any code
			// other than "CN".
			if(msg.obj == null || !(msg.obj instanceof String)){
				runStage(new GetPublicIP(new AWServer()));
				break;
			}

			if(((String)msg.obj).equals("CN")){
				runStage(new GetPublicIP(new ChinaServer()));
			}else{
				runStage(new GetPublicIP(new AWServer()));
			}
			break;
		case AWS_RSP:
			if(msg.obj == null){
				sendMessage(obtainMessage(FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(), 
									new DebugPacket().obtainPacket("Warning", 
									"Can not get ip from AWS, try to get IP from Dyn Server", 
									DebugPacket.LEVEL.WRAN)));
				runStage(new GetPublicIP(new DynServer()));
				break;
			}
			if(msg.obj instanceof String){
				String ip = (String)msg.obj;
				ipFromServer = ip;
				// The count is reset before the three probes. With a maximum of 3, update() fires
				// only after all three responses have been counted as failures.
				rspObservable.resetCount();
				runStage(new GetDirectServer(mDelegate, ip, 8080));
				runStage(new GetDirectServer(mDelegate, ip, 80));
				runStage(new GetDirectServer(mDelegate, ip, 2195));
			}
			break;
		case CNS_RSP:
		case DYN_RSP:{
			if(msg.obj == null){
				errCount = 0;
				ipFromServer = "0.0.0.0";
				runStage(new GetDirectServer(mDelegate, "0.0.0.0", 8080));
				runStage(new GetDirectServer(mDelegate, "0.0.0.0", 80));
				runStage(new GetDirectServer(mDelegate, "0.0.0.0", 2195));
				break;
			}
			if(msg.obj instanceof String){
				String ip = (String)msg.obj;
				ipFromServer = ip;
				rspObservable.resetCount();
				runStage(new GetDirectServer(mDelegate, ip, 8080));
				runStage(new GetDirectServer(mDelegate, ip, 80));
				runStage(new GetDirectServer(mDelegate, ip, 2195));
			}
		}break;
		// Timeouts and the listed error codes count as failures. Any other code is taken as a
		// usable ip and port and goes on to a login check.
		case DIRECT_SRV_RSP:{
			if(msg.obj != null){
				if(msg.obj instanceof GetDirectServer.IPPortRsp){
					GetDirectServer.IPPortRsp rsp = (GetDirectServer.IPPortRsp)msg.obj;
					// "9002" is reported as a timeout. bDARspTimeout is set only in the foreground
					// run and only when this response brings the count to the maximum; tryPortInBackgroung
					// later uses it to choose which port set to probe.
					if(rsp.errorCode.contains("9002")){
						errCount ++;
						sendMessage(obtainMessage(FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(), 
								new DebugPacket().obtainPacket("Warning", 
								"Direct server response timeout[" + errCount + "]", 
								DebugPacket.LEVEL.WRAN)));
						
						if(!isTryInBackground){
							if(rspObservable.getTotalCount() == rspObservable.getMaxCount()-1)
								bDARspTimeout = true;
						}
						rspObservable.notifyDARsp();
					}else if(rsp.errorCode.contains("5015") || rsp.errorCode.contains("9001") || 
								rsp.errorCode.contains("9102") || rsp.errorCode.contains("5002")){
						errCount ++;
						sendMessage(obtainMessage(FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(), 
								new DebugPacket().obtainPacket("Warning", 
								"Direct server response errorCode[" + rsp.errorCode + "],errorCount[" + errCount + "]", 
								DebugPacket.LEVEL.WRAN)));
						rspObservable.notifyDARsp();
					}else{
						if(rsp.errorCode.contains("5105") || rsp.errorCode.contains("5106")){
							// For these codes the flow stops observing and reports the direct
							// server as unsupported, yet it still falls through to the login check
							// below.
							rspObservable.resetCount();
							rspObservable.deleteObserver(this);
							(new Thread(new Runnable() {
								@Override
								public void run() {
									if(wishportNotify != null)
										wishportNotify.unSupportGetDirectServer();
								}
							})).start();
						}
						// Copies id and password from the main settings and takes ip and port from
						// the probe response, so the original settings object stays unchanged.
						SettingInfo info = mDelegate.getSettingInfo();
						SettingInfo infoDirect = new SettingInfo();
						infoDirect.setId(info.getId());
						infoDirect.setPwd(info.getPwd());
						infoDirect.setIp(rsp.ip);
						infoDirect.setPort(rsp.port);
						Log.i("wishport", "CheckDrwsLogin=" + rsp.ip + " port=" + rsp.port);
						//to check USER/PASS
						runStage(new CheckDrwsLogin(new DirectFlowDelegate(
								mDelegate.getContext(), infoDirect, false)));
					}
				}
			}else{
				// no response from the direct server
				if(rspObservable.getTotalCount() == rspObservable.getMaxCount()-1){
					// A null response that is the last expected one gives up. It resets the count,
					// stops observing and reports unsupported without calling update(). For
					// example, with a maximum of 3 and a count of 2, this branch runs; with a
					// count of 0, the else branch raises the count to 1.
					rspObservable.resetCount();
					rspObservable.deleteObserver(this);
					(new Thread(new Runnable() {
						@Override
						public void run() {
							if(wishportNotify != null)
								wishportNotify.unSupportGetDirectServer();
						}
					})).start();
				}else{
					errCount ++;
					rspObservable.notifyDARsp();
				}
			}
		}break;
		case CHECK_DRWS_LOGIN_OK:{
			if(!isTryDrwsOk){
				isTryDrwsOk = true;
				// The isTryDrwsOk guard lets only the first OK act.
				// removeCallbacksAndMessages(null) drops every message still queued on this
				// handler, such as later probe responses.
				rspObservable.deleteObserver(this);
				removeCallbacksAndMessages(null);
				if(msg.obj instanceof SettingInfo){
					if(wishportNotify != null){
						SettingInfo direct = (SettingInfo)msg.obj;
						Log.i("wishport", "drws_login_ok ip=" + direct.getIp() + " port=" + direct.getPort());
						wishportNotify.standbyToChangePort(direct);
					}
				}
			}
		}break;
		case CHECK_DRWS_LOGIN_NG:
			Log.i("wishport", "drws_login_ng");
			// A failed login on a probed address counts as one more failed response toward the
			// maximum.
			rspObservable.notifyDARsp();
			break;
		case GPS_NOT_ENABLE:
			
			if(wishportNotify != null)
				wishportNotify.unSupportGPS();
			break;
		}

		// The base handler runs after the switch for every stage, including ones not handled
		// above.
		super.handleMessage(msg);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof RspObservable) {
			// Observing stops once errCount has reached the maximum. For example, three foreground
			// timeouts give errCount 3 >= 3.
			if(errCount >= rspObservable.getMaxCount())
				rspObservable.deleteObserver(this);
			
			(new Thread(new Runnable() {
				@Override
				public void run() {
					if(wishportNotify != null){
						SettingInfo tInfo = FM.getKeepSettingInfo();
						FM.getDrws().setLoginData(tInfo.getId(), tInfo.getPwd(), tInfo.getIp(), String.valueOf(tInfo.getPort()));
						Log.i("wishport", "setLoginData id=" + tInfo.getId() + " ip=" + tInfo.getIp() + " port=" + tInfo.getPort());

						if(!isTryInBackground){
							isTryInBackground = false;
							isTryDrwsOk = false;
							wishportNotify.readyToTryWishPortBackground();
						}
					}
				}
			})).start();
		}
	}
	
	/**
	 * Enters background mode and resets both counters. addObserver adds the observer again only if
	 * it was removed earlier. bDARspTimeout chooses between three probes with a maximum of 3 and
	 * six probes on ipFromServer with a maximum of 6.
	 */
	public void tryPortInBackgroung() {
		bWishportDebug = true;
		isTryInBackground = true;
		sendMessage(obtainMessage(FlowEngine.Stage.SEND_DEBUG_MSG.ordinal(), 
				new DebugPacket().obtainPacket("Service", 
				"Try port in background service", 
				DebugPacket.LEVEL.INFO)));
		Log.i("wishport", "tryPortInBackgroung");
		errCount = 0;
		rspObservable.resetCount();
		if(bDARspTimeout){
			rspObservable.setMaxCount(3);
			rspObservable.addObserver(this);
			runStage(new GetDirectServer(mDelegate, "10.32.5.50", 8080));
			runStage(new GetDirectServer(mDelegate, "0.0.0.0", 80));
			runStage(new GetDirectServer(mDelegate, "0.0.0.0", 2195));
		}else{
			// The maximum equals the number of probed ports, so update() fires only after all six
			// have failed.
			rspObservable.setMaxCount(6);
			rspObservable.addObserver(this);
			runStage(new GetDirectServer(mDelegate, ipFromServer, 5228));
			runStage(new GetDirectServer(mDelegate, ipFromServer, 22));
			runStage(new GetDirectServer(mDelegate, ipFromServer, 23));
			runStage(new GetDirectServer(mDelegate, ipFromServer, 5829));
			runStage(new GetDirectServer(mDelegate, ipFromServer, 8181));
			runStage(new GetDirectServer(mDelegate, ipFromServer, 8888));
		}
	}
	
	/**
	 * Counts probe responses and notifies observers only when totalCount equals maxCount exactly.
	 * Responses beyond the maximum do not notify again until resetCount is called.
	 */
	class RspObservable extends Observable {
		public int totalCount;
		public int maxCount;
		public void setMaxCount(int max){
			maxCount = max;
		}
		public int getMaxCount(){
			return maxCount;
		}
		public void resetCount(){
			totalCount = 0;
		}
		public int getTotalCount(){
			return totalCount;
		}
		public void notifyDARsp(){
			totalCount ++;
			Log.i("wishport", "totalCount=" + totalCount);
			if(totalCount == maxCount){
				setChanged();
				notifyObservers();
			}
		}
	}

	@Override
	public FlowDelegate getDelegate() {
		return mDelegate;
	}

	@Override
	public void stopFlow() {
	}

	@Override
	public void startFlow() {
		// Posting START makes the run begin on the handler's thread rather than the caller's.
		sendMessage(obtainMessage(FlowEngine.Stage.START.ordinal()));
	}
	
	boolean wishPortDebug(){
		return true;
	}
}
