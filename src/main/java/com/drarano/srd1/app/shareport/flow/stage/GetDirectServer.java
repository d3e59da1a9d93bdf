/*
 * Asks the DRWS direct server, through FM.getDrws(), for the address and port at which a device
 * can be reached, then reports the answer to the flow engine. doFlow stores the handler and starts
 * a worker thread. That thread makes one GetDirectServer call, with or without a wish port
 * depending on which constructor built the object, and takes the returned DrwsSvrInfo as the
 * answer. It converts that answer into an IPPortRsp and finishes by posting DIRECT_SRV_RSP. The
 * listener callbacks post through the stored handler, so the lookup helpers must only run after
 * doFlow has set it.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import android.util.Log;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.FlowEngine.Stage;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.app.shareport.flow.debug.DebugPacket;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForGetDirectServer;

public class GetDirectServer implements IFlow {
	/**
	 * Payload of DIRECT_SRV_RSP. errorCode starts as "0", ip stays null when the server gives no
	 * IP, and port is 0 when no port string comes back.
	 */
	public class IPPortRsp {
		public String ip;
		public int port;
		public String errorCode = "0";
	}
	
	FlowEngine.FlowHandler flowHandler;
	String ip;//device ip
	int port;//device port
	boolean bWishPort;
	FlowDelegate delegate;
	/**
	 * Holds the last code passed to a listener's error callback, next to the ERROR debug packet
	 * that callback posts.
	 */
	String errCode;

	/**
	 * Lookup without a wish port: only clientip is filled in. The listener's error callback posts
	 * an ERROR packet and records the code, while progress and completion are ignored. The
	 * DrwsSvrInfo returned by GetDirectServer is the result and may be null.
	 */
	private DrwsSvrInfo getRemoteRealIP(String ip) {
		ParamForGetDirectServer paramGetDS = new ParamForGetDirectServer();
		paramGetDS.clientip = ip;
		DrwsSvrInfo dsSvrInfo = new DrwsSvrInfo();
		Log.i("tag", "try to GetDirectServer real ip");
		return FM.getDrws().GetDirectServer(paramGetDS, new IDrwsListener() {
			// indicate any data happened error
			@Override
			public void error(int port, String errCode) {
				flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
						new DebugPacket().obtainPacket("Error", "GetDirectServer response code["+errCode+"]", DebugPacket.LEVEL.ERROR)));
				GetDirectServer.this.errCode = errCode;
				
			}

			// indicate the progress
			@Override
			public void progress(int arg0, int arg1) {
			}

			// indicate the task be completed
			@Override
			public void taskCompleted(long TaskID, String param, String result) {
			}
		});
	}
	
	/**
	 * Same request as the one-argument form, but also sends the port as a decimal string in
	 * ds_port, e.g. 8080 becomes "8080".
	 */
	private DrwsSvrInfo getRemoteRealIP(String ip, int port) {
		ParamForGetDirectServer paramGetDS = new ParamForGetDirectServer();
		paramGetDS.clientip = ip;
		paramGetDS.ds_port = String.valueOf(port);
		DrwsSvrInfo dsSvrInfo = new DrwsSvrInfo();

		return FM.getDrws().GetDirectServer(paramGetDS, new IDrwsListener() {
			// indicate any data happened error
			@Override
			public void error(int port, String errCode) {
				flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
						new DebugPacket().obtainPacket("Error", "GetDirectServer response code["+errCode+"]", DebugPacket.LEVEL.ERROR)));
				GetDirectServer.this.errCode = errCode;
			}

			// indicate the progress
			@Override
			public void progress(int arg0, int arg1) {
			}

			// indicate the task be completed
			@Override
			public void taskCompleted(long TaskID, String param, String result) {
			}
		});
	}
	
	/**
	 * bWishPort false makes doFlow use the one-argument lookup, so port is only carried, never
	 * sent.
	 */
	public GetDirectServer(FlowDelegate flowDelegate, String ip) {
		this.ip = ip;
		this.delegate = flowDelegate;
		bWishPort = false;
	}
	
	/**
	 * bWishPort true makes doFlow send port as the wish port.
	 */
	public GetDirectServer(FlowDelegate flowDelegate, String ip, int port) {
		this.ip = ip;
		this.port = port;
		this.delegate = flowDelegate;
		bWishPort = true;
	}

	@Override
	public void doFlow(FlowEngine.FlowHandler handler) {
		// Must be stored before the thread starts, because both the thread and the DRWS listener
		// post through this handler.
		this.flowHandler = handler;

		new Thread(new Runnable() {

			@Override
			public void run() {
				DrwsSvrInfo dsSvrInfo = null;
				IPPortRsp ipPortRsp = null;

				if (bWishPort) {
					flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
							new DebugPacket().obtainPacket("Try Direct Access", "Try to get IP from direct server use IP:" + GetDirectServer.this.ip + " and WishPort:"
									+ GetDirectServer.this.port)));
					Log.i("wishport", "try to GetDirectServer real ip.use ip=" + ip + " wishport=" + port);
					dsSvrInfo = getRemoteRealIP(ip, port);
				} else {
					flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
							new DebugPacket().obtainPacket("Try Direct Access", "Try to get IP from direct server use IP:" + GetDirectServer.this.ip)));
					Log.i("wishport", "try to GetDirectServer real ip.use ip=" + ip);
					dsSvrInfo = getRemoteRealIP(ip);
				}
				// A null answer skips conversion, so DIRECT_SRV_RSP carries null.
				if (dsSvrInfo != null) {
					ipPortRsp = new IPPortRsp();
					if (dsSvrInfo.getServerIP() != null)
						ipPortRsp.ip = dsSvrInfo.getServerIP();
					// A missing or empty port string maps to port 0.
					if (dsSvrInfo.getPort() == null || dsSvrInfo.getPort().equals(""))
						ipPortRsp.port = 0;
					else
						ipPortRsp.port = Integer.valueOf(dsSvrInfo.getPort());

					// A non-negative errno becomes its decimal string, e.g. 0 gives "0"; a
					// negative errno is replaced by "9001".
					if (dsSvrInfo.getErrno() >= 0) {
						ipPortRsp.errorCode = String.valueOf(Integer.valueOf(dsSvrInfo.getErrno()));
					} else {
						ipPortRsp.errorCode = "9001"; // can't get Errno
					}
					int nDots = dsSvrInfo.getServerIP() == null ? 0 : dsSvrInfo.getServerIP().split("\\.").length;
					// verify the ip format
					if (nDots != 4 && ipPortRsp.errorCode.equals("0") && ipPortRsp.port == 0) {
						ipPortRsp = null;
					}

					if (ipPortRsp != null) {
						flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
								new DebugPacket().obtainPacket("Response From Direct Access", "Response IP[" + ipPortRsp.ip + "] and " + "Port[" 
										+ ipPortRsp.port + "] from directServer")));
					} else {
						flowHandler.sendMessage(flowHandler.obtainMessage(Stage.SEND_DEBUG_MSG.ordinal(),
								new DebugPacket().obtainPacket("Response From Direct Access", "Response IP[null] and Port[null] " + "from directServer")));
					}
				} 
				// Posted after both the null and non-null paths. It carries null when the server
				// gave no answer or the answer was dropped.
				flowHandler.sendMessage(flowHandler.obtainMessage(Stage.DIRECT_SRV_RSP.ordinal(), ipPortRsp));
			}
		}).start();
	}

	/**
	 * These setters change fields the worker thread reads; to be sure they affect a lookup, call
	 * them before doFlow.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String stageTag() {
		return "GetDirectServer";
	}

}
