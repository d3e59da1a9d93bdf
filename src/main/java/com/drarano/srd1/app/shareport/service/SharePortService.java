/*
 * A bound Android service that opens a relay tunnel to a router device and then logs in to its
 * DRWS interface, either through that tunnel or directly by address. Public synchronized methods
 * turn each request into a Request message, and MessageHandler routes it to a handle method that
 * runs on the caller's thread. Tunnel state arrives through TunnelListener, which starts the
 * tunnel login once the tunnel is ready. Results are reported through the single ITunnelState
 * callback. The service also looks up the device's public address and runs the wish-port flow, and
 * FM holds the shared login settings and ports.
 */
package com.drarano.srd1.app.shareport.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.TunnelWorker.OnTunnelWorkerListener;
import com.drarano.mydlink.TunnelWorker.TunnelConnState;
import com.drarano.mydlink.TunnelWorker.TunnelConnType;
import com.drarano.mydlink.TunnelWorker.TunnelErrorCode;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.util.ConnectionMode;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.impl.FlowTryWishPort;
import com.drarano.srd1.lib.net.CheckIP;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForGetDirectServer;

import java.util.HashMap;

public class SharePortService extends Service {
	final String TAG = "MydlinkTunnelService";

	/**
	 * Replaced on every CREATE_TUNNEL; the previous worker is stopped first, and most public
	 * requests do nothing while this is null.
	 */
	TunnelWorker mTunnel;
	DrwsProtocol drws;
	ITunnelState mCallback;
	TunnelListener mTunnelListener;
	MyDelegate mDelegateWP;
	FlowEngine mFlowWP;
	Device mDevice;
	FlowTryWishPort mFlowWishPort;
	Handler mHandler;

	/**
	 * Port and device from the last ready relay tunnel, kept so that TUNNEL_DRWS_RELOGIN can log
	 * in again without rebuilding the tunnel.
	 */
	int mKeepPort = 0;
	Device mKeepDevice = null;
	/**
	 * Address and port given to driectDrwsLogin, later read by the DIRECT_DRWS_LOGIN request.
	 */
	String mIP = "127.0.0.1";
	int mPort = 0;
	/**
	 * True only while the last tunnel state reported was READY; tunnel relay errors reach the
	 * callback only while this is false.
	 */
	boolean mReady = false;
	/**
	 * Guard used by createTunnel: set when a create starts, and cleared when a login ends, when an
	 * error is reported or when the tunnel is stopped.
	 */
	boolean mTunnelThreadRunning = false;

	public final class LocalBinder extends Binder {

		public SharePortService getService() {
			return SharePortService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clears the listener reference before returning a fresh binder, which clients use to call
		// this instance directly.
		mTunnelListener = null;

		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// With this callback form, messages are handled by MessageHandler; sendRequest does not
		// queue them.
		this.mHandler = new Handler(new MessageHandler());
		drws = new DrwsProtocol();
		FM.getInstance();
		FM.setDrws(drws);
	}

	/**
	 * The ordinal of each constant travels as Message.what and is turned back into the constant
	 * with values(), so both ends always agree on the order.
	 */
	enum Request {
		CREATE_TUNNEL, STOP_TUNNEL, DIRECT_DRWS_LOGIN, TUNNEL_DRWS_RELOGIN, GET_DIRECT_SERVER, TRY_WISHPORT_FOREGROUND, TRY_WISHPORT_BACKGROUND
	}

	private class MessageHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			// Any what outside the enum range would throw here; only sendRequest builds these
			// messages.
			Request req = Request.values()[msg.what];

			switch (req) {
			case CREATE_TUNNEL:
				mTunnelThreadRunning = true;
				mReady = false;
				handleTunnelCreate();
				break;
			// ----------------------------------------------------------------
			case STOP_TUNNEL:
				// Detaches the listener before stopping, so closing the tunnel does not trigger
				// its own state callbacks.
				mTunnel.removeTunnelWorkerListener(mTunnelListener);
				mTunnel.stopTunnel();
				break;
			// ----------------------------------------------------------------
			case DIRECT_DRWS_LOGIN:
				handleDirectReady(mIP, mPort);
				break;
			// ----------------------------------------------------------------
			case TUNNEL_DRWS_RELOGIN:
				handleTunnelReady(mKeepPort, mKeepDevice, true);
				break;
			case GET_DIRECT_SERVER:
				handleGetDirectServer();
				break;
			case TRY_WISHPORT_FOREGROUND:
				handleTryWishportForeground();
				break;
			case TRY_WISHPORT_BACKGROUND:
				handleTryWishportBackground();
				break;
			// ----------------------------------------------------------------
			default:
				break;
			}

			// Returning false tells Handler the message was not consumed; this has no effect
			// because sendRequest calls dispatchMessage directly.
			return false;
		}
	}

	private void sendRequest(Request req) {
		Message m = mHandler.obtainMessage(req.ordinal());
		// dispatchMessage runs the callback at once on the calling thread, so each request,
		// including the blocking address lookup, runs in the caller's thread.
		mHandler.dispatchMessage(m);// 不須手動釋放
	}

	private class TunnelListener implements OnTunnelWorkerListener {

		@Override
		public void onTunnelState(final Device device,
				final TunnelConnState state, final TunnelConnType type,
				final TunnelErrorCode code) {
			// The device number is used only to label log lines.
			int mydlinkno = device.get_mydlinkno();
			Log.i("_service", "mydlinkNo: " + mydlinkno);
			if (state == TunnelConnState.TUNNEL_CONN_STATE_RELAY_ERROR) {
				Log.i("_service", "Connect " + device.get_device_name()
						+ " error: " + code.name() + " code: " + code.ordinal());

				if (false == mReady && null != mCallback) {
					mCallback.onTunnelError(device, state, code);
				}
			}
			else {
				if (null != state) {
					switch (state) {
					// --------------------------------------------------------------------
					case TUNNEL_CONN_STATE_NOT_READY:
						Log.i("_service", "[" + mydlinkno
								+ "]: TUNNEL_CONN_STATE_NOT_READY");
						mReady = false;
						break;
					// --------------------------------------------------------------------
					case TUNNEL_CONN_STATE_READY:
						Log.i("_service", "[" + mydlinkno + "]: READY");
						mReady = true;
						break;
					// --------------------------------------------------------------------
					case TUNNEL_CONN_STATE_CLOSED:
						Log.i("_service", "[" + mydlinkno
								+ "]: TUNNEL_CONN_STATE_CLOSED");
						mReady = false;
						break;

					default:
						mReady = false;
						break;
					}

					// The port lookup and the DRWS login can block, so they run on a new thread
					// instead of the tunnel worker's callback thread.
					if (mReady) {
						new Thread(new Runnable() {

							@Override
							public void run() {

								// Only relay tunnels lead to a login; a READY state with another
								// type only updates mReady.
								if (type == TunnelConnType.TUNNEL_CONN_TYPE_RELAY) {
									int tPort = mTunnel
											.getTunnel(32);
									int tPortForCam = mTunnel
											.getTunnel(128);
									// Saved for the re-login path before the first login begins.
									mKeepDevice = device;
									mKeepPort = tPort;

									FM.setPortForCam(tPortForCam);
									handleTunnelReady(tPort, device, false);
								}
							}
						}).start();
					}
				}
			}
		}

		@Override
		public void onDeviceInfo(Device device) {
		}
	}

	/** 建立Tunnel */
	private void handleTunnelCreate() {
		Log.i("_service", "startTunnelCreate");
		if (mTunnel != null) {
			mTunnel.stopTunnel();
		}
		// The worker starts with an empty device-to-mode map; the device is passed later to
		// createTunnel.
		HashMap<Integer, ConnectionMode> tDeviceMap = new HashMap<Integer, ConnectionMode>();
		mTunnel = TunnelWorker.newInstance(tDeviceMap);
		mTunnelListener = new TunnelListener();
		mTunnel.addTunnelWorkerListener(mTunnelListener);

		// A tunnel is opened only for an online router device; otherwise the new worker stays idle
		// and no callback fires.
		if (mDevice != null && mDevice.get_online() == true
				&& mDevice.get_device_type() == Device.DeviceType.ROUTER_DEVICE) {
			mDevice.setServcType(160);// 可強制選定特定的Tunnel
			mTunnel.setSevAddress("http://" + mDevice.get_site());
			mTunnel.createTunnel(mDevice,
					TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
		}

	}

	/** 以DRWS登入(直接連線或透過tunnel) */
	private void handleDrwsLogin(String ip, int port, final Device device,
			final boolean bDirectAccess, final boolean isReLogin) {
		// Tunnel logins receive a null ip and always use the loopback address, where the tunnel
		// port listens on the phone.
		Log.i("_service", "handleTunnelReady,device=" + device.get_device_name()
				+ ",port=" + port);
		SettingInfo settingInfo = FM.getInstance().getSettingInfo();

		if (bDirectAccess) {// 直接連線
			settingInfo.setId("admin");
			settingInfo.setPwd(device.get_device_password());
			settingInfo.setIp(ip);
			settingInfo.setPort(port);

			// For direct access the camera port is taken as the login port plus one, so a login on
			// 8080 sets 8081; tunnel logins instead get it from the listener.
			FM.setPortForCam(port + 1);
		} else {// 透過tunnel連線
			settingInfo.setId("admin");
			settingInfo.setPwd(device.get_device_password());
			settingInfo.setIp("127.0.0.1");
			settingInfo.setPort(port);
		}

		try {
			// drws.init returns 1 on success; any other value is passed to the callback as the
			// error number, and failures may also come through error() below.
			long taskID = drws.init(settingInfo, new IDrwsListener() {

				@Override
				public void taskCompleted(long taskID, String apiName,
						String resultXML) {

				}

				@Override
				public void error(int errno, String msg) {
					if (null != mCallback) {
						mTunnelThreadRunning = false;

						// Re-login outcomes are reported only for tunnel access; a direct re-login
						// reports nothing.
						if (isReLogin) {
							if (bDirectAccess == false) {
								mCallback.onTunnelDrwsReLoginError(errno, msg);
							}
						} else {
							if (bDirectAccess) {
								mCallback.onDirectDrwsLoginError(errno, msg);
							} else {
								mCallback.onTunnelDrwsLoginError(errno, msg);
							}

						}
					}
				}

				@Override
				public void progress(int taskID, int prograss) {

				}
			});

			// Only with a callback set is the running flag cleared and an outcome reported; the
			// exception path clears the flag in all cases.
			if (null != mCallback) {
				mTunnelThreadRunning = false;

				if (isReLogin) {
					if (taskID == 1) {
						if (bDirectAccess == false) {
							mCallback.onTunnelDrwsReLoginSuccess();
						}
					} else {
						if (bDirectAccess == false) {
							mCallback.onTunnelDrwsReLoginError(
									(int) taskID, "drws relogin fail");
						}
					}

				} else {
					if (taskID == 1) {
						if (bDirectAccess) {
							mCallback.onDirectDrwsLoginSuccess();
						} else {
							mCallback.onTunnelDrwsLoginSuccess();
						}
					} else {
						if (bDirectAccess) {
							mCallback.onDirectDrwsLoginError((int) taskID,
									"drws login fail");
						} else {
							mCallback.onTunnelDrwsLoginError((int) taskID,
									"drws login fail");
						}
					}
				}
			}
		} catch (Exception e) {
			mTunnelThreadRunning = false;
			e.printStackTrace();
		}
	}

	/** 取得Tunnel Port之後 */
	private void handleTunnelReady(int port, final Device device,
			boolean isReLogin) {
		// A port of 0 means the tunnel gave no local endpoint, which is reported as error 9009
		// without any login.
		if (port != 0) {
			FM.setIsTunnelErr(false);
			handleDrwsLogin(null, port, device, false, isReLogin);
		} else {
			String errMsg = "Create tunnel fail,tunnel port==" + port;
			Log.i("_service", "createTunnel.handleTunnelReady " + errMsg);

			if (null != mCallback) {
				mCallback.onSendError(9009, errMsg);
			}
		}
	}

	private void handleDirectReady(String ip, int port) {
		handleDrwsLogin(ip, port, mDevice, true, false);
	}

	private void handleGetDirectServer() {

		// Blocks for up to about ten seconds while it fills mRealIP1 or mRealIP2.
		getLocalRealIP();
		String tMyRealIP = "";
		DrwsSvrInfo info = new DrwsSvrInfo();
		// The first query's result wins when both hold a valid-looking address.
		if ((isIP(mRealIP1) || isIP(mRealIP2))) {

			if (isIP(mRealIP1)) {
				tMyRealIP = mRealIP1;
			} else {
				tMyRealIP = mRealIP2;
			}
			Log.i("_service", "local real ip=" + tMyRealIP);

			info = getRemoteRealIP(tMyRealIP);
		} else {
			Log.i("_service", "get local real ip fail.(timeout)");
			info = getRemoteRealIP("0.0.0.0");
		}

		Log.i("_service",
				"status=" + info.getStatus() + ",errno=" + info.getErrno()
						+ ",serverip=" + info.getServerIP() + ",port="
						+ info.getPort());
		// Success needs status "ok", errno 0, a four-part server address and a port other than
		// "0"; anything else goes to the error callback with the same info.
		if (info.getStatus().equals("ok") && info.getErrno() == 0
				&& isIP(info.getServerIP()) && !info.getPort().equals("0")) {
			mCallback.onGetDirectServerSuccess(info);
		} else {
			mCallback.onGetDirectServerError(info);
		}
	}

	String mRealIP1 = "";

	String mRealIP2 = "";

	/**
	 * Queries the public address on worker threads and polls for it every 100 ms. The first query
	 * has a 10000 ms timeout, but the wait stops after 5000 ms, or 50 polls. The second query runs
	 * only if the first has not produced an address. The second wait also ends if a late result of
	 * the first query arrives.
	 */
	void getLocalRealIP() {
		// Cleared first so a result from an earlier call cannot pass the checks below.
		mRealIP1 = "";
		mRealIP2 = "";

		Log.i("_service", "try to get local real ip.");

		// 第一次查詢對外IP
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String realIP = CheckIP.getRealIpAdr(
							"http://checkip.dyndns.org", 10000);
					mRealIP1 = realIP;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

		
		// 等待mRealIP
		try {
			int timeoutCounter = 0;
			while (false == isIP(mRealIP1) && timeoutCounter < 5 * 1000) {
				Thread.sleep(100);
				timeoutCounter += 100;
			}
		} catch (Exception e) {
			Log.i("_service", "Exception msg=" + e.getMessage());

		}

		// 第一次失敗時再查詢一次
		if (false == isIP(mRealIP1)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String realIP = CheckIP.getRealIpAdr(
								"http://checkip.dyndns.org", 5000);
						mRealIP2 = realIP;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		}


		// 等待mRealIP
		try {
			int timeoutCounter = 0;
			while (false == isIP(mRealIP1) && false == isIP(mRealIP2)
					&& timeoutCounter < 5 * 1000) {
				Thread.sleep(100);
				timeoutCounter += 100;
			}

		} catch (Exception e) {
			Log.i("_service", "Exception msg=" + e.getMessage());
		}

	}

	private boolean isIP(String text) {
		String[] token = text.split("\\.");
		if (token.length == 4) {
			return true;
		} else {
			return false;
		}
	}
	
	

	private DrwsSvrInfo getRemoteRealIP(String clientIP) {
		DrwsSvrInfo info = new DrwsSvrInfo();
		ParamForGetDirectServer para = new ParamForGetDirectServer();
		para.clientip = clientIP;
		Log.i("_service", "try to GetDirectServer real ip(use local real ip="
				+ clientIP + ")");
		// A null listener is passed, and the call returns the server info directly.
		info = FM.getDrws().GetDirectServer(para, null);

		return info;
	}

	private void handleTryWishportForeground() {
		Log.i("_service", "handleTryWishportForeground");

		mDelegateWP = new MyDelegate();
		SettingInfo settingInfo = FM.getInstance().getSettingInfo();
		mDelegateWP.setCtx(getApplicationContext());
		mDelegateWP.setSettingInfo(settingInfo);
		// Gives the calling thread a looper for the flow and then blocks in Looper.loop, so this
		// handler does not return until that looper quits.
		Looper.prepare();
		mFlowWishPort = new FlowTryWishPort(mDelegateWP);
		// A new notifier per run, so each one-shot notification can fire again in the next
		// foreground try.
		mFlowWishPort.regWishportNotify(new WishportNotify());
		mFlowWP = new FlowEngine(mFlowWishPort);
		try {
			mFlowWP.doFlow();
		} catch (FlowEngine.FlowException e) {
			e.printStackTrace();
		}

		Looper.loop();
	}

	private void handleTryWishportBackground() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Does nothing unless a foreground run has created the flow first.
				if (null != mFlowWishPort) {
					mFlowWishPort.tryPortInBackgroung();
				}
			}
		}).start();

	}
	
	
	public synchronized void createTunnel(Device device) {
		
		Log.i("_service", "mTunnelThreadRunning=" +mTunnelThreadRunning);
		// Ignores new requests while a create or login is in progress, so a second device cannot
		// replace mDevice during that time.
		if(mTunnelThreadRunning){
			return;
		}
		
		Log.i("_service", "createTunnel");
		mDevice = device;
		sendRequest(Request.CREATE_TUNNEL);
	}

	public synchronized void stopTunnel() {
		if (null != mTunnel) {
			Log.i("_service", "stopTunnel()");
			// Runs STOP_TUNNEL synchronously, then clears the guard so createTunnel can be called
			// again.
			sendRequest(Request.STOP_TUNNEL);

			mTunnelThreadRunning = false;
		}
	}

	public synchronized void driectDrwsLogin(String ip, int port) {
		mIP = ip;
		mPort = port;

		// Stored in FM before checking mTunnel, so the values are kept even when no login request
		// is sent.
		FM.setDirectIP(mIP);
		FM.setDirectPort(mPort);

		if (mTunnel != null) {
			sendRequest(Request.DIRECT_DRWS_LOGIN);
		}
	}

	public synchronized void tunnelDrwsReLogin() {

		if (mTunnel != null) {
			sendRequest(Request.TUNNEL_DRWS_RELOGIN);
		}
	}

	public synchronized void getDirectServer() {
		if (mTunnel != null) {
			sendRequest(Request.GET_DIRECT_SERVER);
		}
	}

	public synchronized TunnelWorker getTunnel() {
		return mTunnel;
	}

	public void setTunnelListener(ITunnelState callback) {
		// A null callback is ignored, and the previous callback remains in use.
		if (null != callback) {
			mCallback = callback;
		}
	}

	public void tryWishportForeground() {
		if (mTunnel != null) {
			sendRequest(Request.TRY_WISHPORT_FOREGROUND);
		}
	}

	public void tryWishportBackground() {
		if (mTunnel != null) {
			sendRequest(Request.TRY_WISHPORT_BACKGROUND);
		}
	}

	/**
	 * Three of its notifications reach the callback at most once per instance, guarded by their
	 * flags; unSupportGPS forwards every call.
	 */
	class WishportNotify implements IWishportNotify {

		boolean bNotifyUI_Background_WishPort = true;
		boolean bNotifyUI_Standby_ChangePort = true;
		boolean bNotifyUI_UnSupport_DirectCmd = true;
		boolean bNotifyUI_Background_WishPort_For_Timeout = true;

		@Override
		public void readyToTryWishPortBackground() {
			if (bNotifyUI_Background_WishPort) {
				bNotifyUI_Background_WishPort = false;
				// Callback
				mCallback.onReadyWishportBackground();

				Log.i("_service", "readyToTryWishPortBackground");
			}
		}

		@Override
		public void standbyToChangePort(SettingInfo si) {
			if (bNotifyUI_Standby_ChangePort) {
				bNotifyUI_Standby_ChangePort = false;
				// The settings are stored in FM before the UI is told, so the callback can read
				// them.
				FM.setKeepChangePortInfo(si);
				// Callback
				mCallback.onStandbyChangePort();
				Log.i("_service", "standbyToChangePort");
			}
		}

		@Override
		public void unSupportGetDirectServer() {
			if (bNotifyUI_UnSupport_DirectCmd) {
				bNotifyUI_UnSupport_DirectCmd = false;
				// Callback
				mCallback.onNotSupportGetDirectServer();
				Log.i("_service", "unSupportGetDirectServer");
			}
		}

		@Override
		public void unSupportGPS() {
			mCallback.onGPSNotSupported();
		}
	}

	/**
	 * Gives the wish-port flow its context and the shared SettingInfo; the terminate flag is what
	 * isTerminateTask returns to the flow.
	 */
	class MyDelegate implements FlowDelegate {

		Context ctx;
		SettingInfo settingInfo;
		boolean terminateTask = false;

		@Override
		public boolean isTerminateTask() {
			return terminateTask;
		}

		@Override
		public Context getContext() {
			return ctx;
		}

		public void setbTerminateTask(boolean terminateTask) {
			this.terminateTask = terminateTask;
		}

		@Override
		public SettingInfo getSettingInfo() {
			return settingInfo;
		}

		public void setCtx(Context ctx) {
			this.ctx = ctx;
		}

		public void setSettingInfo(SettingInfo settingInfo) {
			this.settingInfo = settingInfo;
		}
	}

	@Override
	public void onDestroy() {
		// Stops any open tunnel before the service is torn down.
		stopTunnel();
		super.onDestroy();
	}
	
	public DrwsProtocol getDrws() {
		return drws;
	}

	public boolean ismTunnelThreadRunning() {
		return mTunnelThreadRunning;
	}

	public void setmTunnelThreadRunning(boolean mTunnelThreadRunning) {
		this.mTunnelThreadRunning = mTunnelThreadRunning;
	}
}
