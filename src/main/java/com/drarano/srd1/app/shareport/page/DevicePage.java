/*
 * Lets the user pick a device and connects to it through the bound SharePortService. A tap posts
 * CREATE_TUNNEL to TunnelHandler, which runs each service call on a new thread, and the service
 * reports back through the ITunnelState and IWishportNotify callbacks below. After the tunnel
 * login succeeds, the page looks up its public IP, asks the DRWS server for a direct address and
 * tries a direct login, falling back to a relay relogin. The chosen link mode is stored in FM
 * before Main is started or a result is returned, and this page then finishes. A loading dialog
 * covers the sequence and is dismissed when an outcome arrives and in onDestroy; the handler
 * exists only after onServiceAvailable.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drarano.mydlink.TunnelWorker.TunnelConnState;
import com.drarano.mydlink.TunnelWorker.TunnelErrorCode;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.Main;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.DeviceAdapter;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.KKProgressDialog;
import com.drarano.srd1.app.shareport.ctrl.KKProgressDialog.ITimeoutListener;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.app.shareport.service.ITunnelState;
import com.drarano.srd1.app.shareport.service.IWishportNotify;
import com.drarano.srd1.app.shareport.service.ServiceBaseActivity;
import com.drarano.srd1.app.shareport.service.SharePortService;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.net.CheckIP;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForGetDirectServer;

import java.util.List;

public class DevicePage extends ServiceBaseActivity implements OnItemClickListener, OnClickListener, ITunnelState, IWishportNotify {
	ListView mListView;
	LinearLayout mToolbarLayout;
	ImageButton mBtnNewFolder, mBtnRefresh, mBtnSave, mBtnSort;
	Button mBtnLogout;
	DevicePage mThis;
	static DeviceAdapter mDevAdapter;
	List<Device> mDevs;
	Device mDev;
	/**
	 * Static so the static TunnelHandler can read them in doDriectDrwsLogin; they keep these
	 * defaults until onTunnelDrwsLoginSuccess accepts a direct-server answer, and they outlive any
	 * single page instance.
	 */
	static public String mDiretIP = "127.0.0.1";
	static public int mDiretPort = 0;
	SharePortService service;
	TunnelHandler handler;
	int BACK_DEV_PAGE = 2;
	boolean isServiceReady;

	List<MyDlinkDevice> mMyDlinkDevice;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_list);
		mThis = this;

		mListView = (ListView) findViewById(R.id.listDevice);
		mDevs = FM.getDeviceList();
		mMyDlinkDevice = FM.getMyDlinkDeviceList();

		mToolbarLayout = (LinearLayout) findViewById(R.id.toolbarLinearLayout);
		View toolbarView = null;
		// The toolbar layout is inflated into mToolbarLayout; only its refresh button stays
		// visible, and the logout button is relabelled as back.
		toolbarView = setToolbar(R.layout.toolbar_hrs);
		toolbarView.setVisibility(View.VISIBLE);
		mBtnNewFolder = (ImageButton) toolbarView.findViewById(R.id.imgNewFolder);
		mBtnSave = (ImageButton) toolbarView.findViewById(R.id.imgSave);
		mBtnSort = (ImageButton) toolbarView.findViewById(R.id.imgSort);
		mBtnRefresh = (ImageButton) toolbarView.findViewById(R.id.imgRefresh);
		mBtnLogout = (Button) findViewById(R.id.btnLogout);
		mBtnLogout.setText(this.getResources().getString(R.string.back));
		mBtnNewFolder.setVisibility(View.GONE);
		mBtnSave.setVisibility(View.GONE);
		mBtnSort.setVisibility(View.GONE);
		mBtnRefresh.setVisibility(View.VISIBLE);
		mBtnRefresh.setOnClickListener(this);
		mBtnLogout.setOnClickListener(this);
		
		isServiceReady = false;

		setListAdapter();
		mListView.setAdapter(mDevAdapter);
		mListView.setOnItemClickListener(this);

		FM.getMyDlinkDeviceList();
	}

	protected void setListAdapter() {
		mDevAdapter = new DeviceAdapter(this, mMyDlinkDevice);
	}

	protected View setToolbar(int layoutId) {
		View toolbar = LayoutInflater.from(this.getApplicationContext()).inflate(layoutId, mToolbarLayout, false);
		mToolbarLayout.addView(toolbar);
		return toolbar;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Device dev = null;
		isServiceReady = false;

		// Nothing happens when FM's device list is empty. The chosen device is given to the
		// handler so later STOP_TUNNEL and login commands, which the handler skips while it has no
		// device, act on it.
		if (mDevs != null && mDevs.size() > 0) {
			dev = mDevs.get(position);
			this.mDev = dev;
			handler.set_dev(mDev);

			// only an online device that is in the mydlink list gets connected
			boolean found = false;
			for (MyDlinkDevice myDev : mMyDlinkDevice) {
				if (myDev.getMydlinkno() == mDev.get_mydlinkno()) {
					if (myDev.isOnline() == false) {
						return;
					}

					found = true;
					break;
				}
			}
			if (!found) {
				return;
			}

			FM.setShowLoginString(false);
			// The tunnel is built on a worker thread by TunnelHandler; its outcome comes back
			// through the ITunnelState callbacks rather than here.
			handler.sendMessage(handler.obtainMessage(Command.CREATE_TUNNEL.ordinal(), mDevs));
			
			// The dialog times out after 120000 ms, two minutes; on timeout the tunnel is stopped
			// and QueryIpError tagged [9009] is shown, and confirming it returns to Main in
			// favourite-only mode.
			mProgDlgLoading = KKProgressDialog.show(this, "", getString(R.string.loading), 120000, new ITimeoutListener() {
				@Override
				public void onTimeout() {
					handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL.ordinal(), null));

					// Dialog and message work from the timeout listener is posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkDlgLoadingDismiss();

							String strErr = getResources().getString(R.string.QueryIpError);
							strErr += "[9009]";
							
							ErrMsgCtrl
							.getInstance(mThis)
							.outputMsg(
									mThis,
									0,
									getResources().getString(
											R.string.error),
									strErr,
									true, true, new OnClickListener() {
										@Override
										public void onClick(View v) {
											FM.setLinkState(FM.MODE_FAVOR);
											
											startMainActivityForResult(true);
											finish();
										}
									});
						}
					});
				}
			});
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgRefresh:
			doRefresh();
			break;
		case R.id.btnLogout:
			// While the loading dialog is on screen the back button does nothing; it works once
			// the dialog is gone or was never created.
			if (mProgDlgLoading != null) {
				if (!mProgDlgLoading.isShowing()) {
					mThis.onBackPressed();
				}
			} else {
				mThis.onBackPressed();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Before leaving, FM is flagged as returning from this page and logged out, and any tunnel
		// for the selected device is stopped; super.onBackPressed then finishes the activity.
		FM.getInstance().setBackFromDevicePage(true);
		FM.getInstance().setLogout(true);
		
		handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL.ordinal(), null));
		
		super.onBackPressed();
	}
	
	protected void onDestroy() {
		// Dismissing here keeps a loading dialog from outliving the activity, whichever path ended
		// it.
		checkDlgLoadingDismiss();
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On return from another activity this page takes back the service's tunnel listener and
		// marks the tunnel thread as not running. For request code 1 it finishes through
		// super.onBackPressed, which bypasses the override above, so no STOP_TUNNEL is sent and
		// the FM flags stay unchanged.
		if (service != null) {
			service.setTunnelListener(this);
			service.setmTunnelThreadRunning(false);
			
			if (requestCode == 1) {
				super.onBackPressed();
			}
		}
	}

	ProgressDialog mProgDlgLoading;

	//刷新
	protected void doRefresh() {
		// Shows a loading dialog with a 60000 ms timeout; when it expires the 9006 error message
		// is shown, and its button only closes it.
		mProgDlgLoading = KKProgressDialog.show(this, "", getString(R.string.loading), 60000, new ITimeoutListener() {
			@Override
			public void onTimeout() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkDlgLoadingDismiss();

						ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 9006, getResources().getString(R.string.error), getResources().getString(R.string.err9006), true, true, new OnClickListener() {
							@Override
							public void onClick(View v) {
								
							}
						});
					}
				});
			}
		});
	}
	
	@SuppressWarnings("unused")
	private void getMydlinkLoginInfo() {
		SharedPreferences sp = getSharedPreferences("LOGIN_INFO", MODE_PRIVATE);
		String strEncrypt = sp.getString("ENCRYPT", "");
		
		String strId = sp.getString("ACCOUNT", "");
		if (!strId.equals("") && strEncrypt.equals("1")) {
			try {
				strId = CommonFun.AESDecode(strId, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String strPwd = sp.getString("PASSWORD", "");
		if (!strPwd.equals("") && strEncrypt.equals("1")) {
			try {
				strPwd = CommonFun.AESDecode(strPwd, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		FM.setMyDlinkAccount(strId);
		FM.setMyDlinkPwd(strPwd);

		Log.i("tag", "set email=" + strId);
	}

	@Override
	public void onTunnelError(final Device device, TunnelConnState TunnelstateInfo, final TunnelErrorCode code) {
		Log.i("tag", "onTunnelError Device=" + device.get_device_name() + " code=" + code.name());

		// The tunnel is stopped before the message is built. The text is QueryIpError tagged with
		// the error code's name, e.g. a code named X gives [mCX], and confirming it returns to
		// Main in favourite-only mode.
		handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL.ordinal(), null));

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkDlgLoadingDismiss();
				String strErr = getResources().getString(R.string.QueryIpError);
				strErr += "[mC" + code.name() + "]";
				ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 0, getResources().getString(R.string.error), strErr, true, true, new OnClickListener() {
					@Override
					public void onClick(View v) {
						FM.setLinkState(FM.MODE_FAVOR);
						
						startMainActivityForResult(true);
						finish();
					}
				});
			}
		});
	}

	@Override
	public void onSendError(final int id, final String strError) {
		Log.i("tag", "onSendError id=" + id + ", Error=" + strError);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkDlgLoadingDismiss();

				// Unlike onTunnelError, the tunnel is stopped only when the user confirms, and the
				// message id and text come straight from the service.
				ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, id, getResources().getString(R.string.error), strError, true, true, new OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL.ordinal(), null));
						FM.setLinkState(FM.MODE_FAVOR);
						
						startMainActivityForResult(true);
						finish();
					}
				});
			}
		});
	}
	
	// Tunnel 
	String strRealIP1 = "";
	/**
	 * Written by the worker threads in getLocalRealIP and read by its polling loops; both are
	 * reset to empty at the start of each lookup.
	 */
	String strRealIP2 = "";
	
	@Override
	public void onTunnelDrwsLoginSuccess() {
		Log.i("tag", "onTunnelDrwsLoginSuccess");

		// FM keeps the service's DRWS session, because getRemoteRealIP reads it from there, and
		// relay mode is recorded as the fallback before a direct link is tried.
		FM.setDrws(service.getDrws());
		FM.setLinkState(FM.MODE_RELAY);

		// Blocks this callback for up to about ten seconds while the public IP is looked up.
		getLocalRealIP(); //get local real ip

		DrwsSvrInfo sinfo = new DrwsSvrInfo();
		if (isIP(strRealIP1) || isIP(strRealIP2)) {
			String strClientip = "";
			if (isIP(strRealIP1)) {
				strClientip = strRealIP1;
			} else {
				strClientip = strRealIP2;
			}
			
			Log.i("tag", "local real ip=" + strClientip);

			sinfo = getRemoteRealIP(strClientip);
		} else {
			Log.i("tag", "get local real ip fail.(timeout)");
			sinfo = getRemoteRealIP("0.0.0.0");
		}

		Log.i("tag", "status=" + sinfo.getStatus() + ",errno=" + sinfo.getErrno() + ",serverip=" + sinfo.getServerIP() + ",port=" + sinfo.getPort());
		
		if (sinfo.getStatus().equals("ok") && sinfo.getErrno() == 0 && isIP(sinfo.getServerIP()) && !sinfo.getPort().equals("0")) {
			mDiretIP = sinfo.getServerIP();
			mDiretPort = Integer.valueOf(sinfo.getPort());
			
			FM.setDirectIP(mDiretIP);
			FM.setDirectPort(mDiretPort);

			handler.sendMessage(handler.obtainMessage(Command.DIRECT_DRWS_LOGIN.ordinal(), null));
		} else {
			FM.setLinkState(FM.MODE_RELAY);
			
			checkDlgLoadingDismiss();
			
			Log.i("tag", "check direct access info fail");
			startMainActivityForResult(false);
			finish();
		}
	}

	/**
	 * Shared by the tunnel login and relogin failures: it dismisses the dialog, stops the tunnel
	 * and shows QueryIpError tagged [9002] under the given id, then returns to Main in
	 * favourite-only mode on confirm.
	 */
	void tunnelDrwsLoginErrAlertMsg(final int id, final String errMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkDlgLoadingDismiss();
				
				handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL.ordinal(), null));

				String strErr = getResources().getString(R.string.QueryIpError);
				strErr += "[9002]";
				
				ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, id, getResources().getString(R.string.error), strErr, true, true, new OnClickListener() {
					@Override
					public void onClick(View v) {
						FM.setLinkState(FM.MODE_FAVOR);
						
						startMainActivityForResult(true);
						finish();
					}
				});
			}
		});
	}
	
	@Override
	public void onTunnelDrwsLoginError(final int id, final String errMsg) {
		Log.i("tag", "onTunnelDrwsLoginError,id=" + id + ",Err=" + errMsg);

		tunnelDrwsLoginErrAlertMsg(id, errMsg);
	}

	@Override
	public void onDirectDrwsLoginSuccess() {
		Log.i("tag", "onDirectDrwsLoginSuccess");
		// The direct link replaces the tunnel, so the tunnel is stopped and direct mode is
		// recorded before Main opens with the full list.
		checkDlgLoadingDismiss();
		
		handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL.ordinal(), null));
		FM.setLinkState(FM.MODE_DIRECT);

		startMainActivityForResult(false);
		finish();
	}

	@Override
	public void onDirectDrwsLoginError(final int id, final String errMsg) {
		Log.i("tag", "onDirectDrwsLoginError,id=" + id + ",Err=" + errMsg);

		// A failed direct login is not shown to the user; instead the page logs in again over the
		// tunnel, and that outcome arrives in the two ReLogin callbacks below.
		handler.sendMessage(handler.obtainMessage(Command.TUNNEL_DRWS_RELOGIN.ordinal(), null));
	}

	@Override
	public void onTunnelDrwsReLoginSuccess() {
		Log.i("tag", "onTunnelDrwsReLoginSuccess");
		FM.setLinkState(FM.MODE_RELAY);
		
		checkDlgLoadingDismiss();

		startMainActivityForResult(false);
		finish();
	}

	@Override
	public void onTunnelDrwsReLoginError(final int id, final String errMsg) {
		Log.i("tag", "onTunnelDrwsReLoginError,id=" + id + ", Err=" + errMsg);
		
		tunnelDrwsLoginErrAlertMsg(id, errMsg);
	}

	@Override
	public void onStandbyChangePort() {
		// Applies the settings FM kept for a port change: the direct address becomes their IP and
		// port, and the camera port is the next one, e.g. 8181 gives 8182. Instead of opening
		// Main, it returns RESULT_OK with direct_access_success=1 to the caller.
		SettingInfo keepChangePortInfo = FM.getKeepChangePortInfo();

		FM.setDirectIP(keepChangePortInfo.getIp());
		FM.setDirectPort(keepChangePortInfo.getPort());
		FM.setPortForCam(keepChangePortInfo.getPort().intValue() + 1);
		FM.getInstance().setSettingInfo(keepChangePortInfo);
		
		checkDlgLoadingDismiss();

		handler.sendMessage(handler.obtainMessage(Command.STOP_TUNNEL.ordinal(), null));
		FM.setLinkState(FM.MODE_DIRECT);
		FM.setMyDlinkDeviceList(null);
		FM.getInstance().setFavoriteOnly(false);
		
		Intent rtnData = new Intent();
		rtnData.putExtra("direct_access_success", 1);
		setResult(RESULT_OK, rtnData);
		finish();
	}

	@Override
	public void onReadyWishportBackground() {
		// Keeps relay mode with the combined device cleared and returns RESULT_OK with
		// readyWishportBK=1 to the caller, rather than opening Main.
		FM.setLinkState(FM.MODE_RELAY);
		FM.setCombineDevice(null);

		checkDlgLoadingDismiss();

		Intent rtnData = new Intent();
		rtnData.putExtra("readyWishportBK", 1);
		setResult(RESULT_OK, rtnData);
		
		finish();
	}

	@Override
	public void onNotSupportGetDirectServer() {
		// The server cannot give a direct address, so relay mode is kept and Main opens with the
		// full list.
		FM.setLinkState(FM.MODE_RELAY);
		FM.setCombineDevice(null);
		
		checkDlgLoadingDismiss();
		
		startMainActivityForResult(false);
		finish();
	}

	/** Share port background **/
	@Override
	public void standbyToChangePort(SettingInfo keepChangePortInfo) {
		// Runs the direct login with the given settings on the calling thread; nothing happens
		// before the service is bound.
		if (service != null) {
			service.driectDrwsLogin(keepChangePortInfo.getIp(), keepChangePortInfo.getPort());
		}
	}

	@Override
	public void onGPSNotSupported() {
		Log.i("tag", "onGPSNotSupported");
		checkDlgLoadingDismiss();
	}

	@Override
	public void unSupportGPS() {
	}

	@Override
	public void onGetDirectServerSuccess(DrwsSvrInfo sinfo) {
	}
	
	@Override
	public void unSupportGetDirectServer() {
	}

	@Override
	public void readyToTryWishPortBackground() {
	}

	@Override
	public void onGetLocalRealIpError() {
	}
	
	@Override
	public void onGetDirectServerError(DrwsSvrInfo sinfo) {
	}

	@Override
	protected void onServiceAvailable(SharePortService _service) {
		// Only here are the service and handler set, so onItemClick and onBackPressed rely on this
		// having run; the handler's device is then replaced through set_dev on each tap.
		service = _service;
		service.setTunnelListener(this);
		handler = new TunnelHandler(mDev, service);
		
		isServiceReady = true;
	}
	
	@Override
	protected void onServiceDisconnecting(SharePortService service2) {
	}
	
	/**
	 * Success paths pass false and error paths pass true, which becomes FM's favourite-only flag.
	 * The cached device list is cleared first, and callers finish this page afterwards.
	 */
	protected void startMainActivityForResult(boolean favoritePinOnly) {
		FM.setMyDlinkDeviceList(null);
		FM.getInstance().setFavoriteOnly(favoritePinOnly);
		startActivity(new Intent(mThis, Main.class));
	}
	
	/**
	 * Blocking public-IP lookup in two rounds. A first worker with a 10000 ms timeout is polled
	 * every 100 ms for up to 5000 ms, i.e. 50 checks. If it has not produced a four-part address,
	 * a second worker with a 5000 ms timeout starts, and another loop waits up to 5000 ms for
	 * either result, so the caller waits at most about ten seconds.
	 */
	void getLocalRealIP() {	
		strRealIP1 = "";
		strRealIP2 = "";
		
		Log.i("tag", "try to get local real ip.");

		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String webURL = "http://checkip.dyndns.org";
					strRealIP1 = CheckIP.getRealIpAdr(webURL, 10000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		})).start();

		int i = 0;
		try {
			while (!isIP(strRealIP1) && i < 5000) {
				Thread.sleep(100);
				i += 100;
			}
		} catch (Exception er) {
			Log.i("tag", "Exception msg=" + er.getMessage());
		}

		// The first worker keeps running, so a late answer from it also ends the second wait.
		if (!isIP(strRealIP1)) {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String webURL = "http://checkip.dyndns.org";
						strRealIP2 = CheckIP.getRealIpAdr(webURL, 5000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			})).start();
		}

		i = 0;
		try {
			while (!isIP(strRealIP1) && !isIP(strRealIP2) && i < 5000) {
				Thread.sleep(100);
				i += 100;
			}
		} catch (Exception er) {
			Log.i("tag", "Exception msg=" + er.getMessage());
		}
	}

	/**
	 * Sends the client IP to the DRWS session stored in FM and returns its direct-server answer;
	 * onTunnelDrwsLoginSuccess stores that session first.
	 */
	private DrwsSvrInfo getRemoteRealIP(String lanip) {
		ParamForGetDirectServer param = new ParamForGetDirectServer();
		param.clientip = lanip;
		DrwsSvrInfo rtn = new DrwsSvrInfo();
		Log.i("tag", "try to GetDirectServer real ip(use local real ip=" + param.clientip + ")");
		rtn = FM.getDrws().GetDirectServer(param, null);
		return rtn;
	}

	private boolean isIP(String ipStr) {
		String[] ip = ipStr.split("\\.");

		if (ip.length == 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Commands travel as msg.what set to the ordinal and are decoded with values()[what], so this
	 * constant order is what sender and handler share.
	 */
	enum Command {
		CREATE_TUNNEL, RECONNECT_DEVICE, STOP_TUNNEL, DIRECT_DRWS_LOGIN, TUNNEL_DRWS_RELOGIN, TRY_WISHPORT_FOREGROUND
	}

	/**
	 * Holds its own device and service references. It is created without a Looper argument, so it
	 * handles messages on the thread that called onServiceAvailable, and each command starts a new
	 * thread for the blocking service call.
	 */
	static class TunnelHandler extends Handler {
		Device _dev;
		SharePortService _service;

		public TunnelHandler(Device device, SharePortService service) {
			_dev = device;
			_service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Stop, direct-login, relogin and foreground commands are skipped while no device is
			// set. CREATE_TUNNEL is not checked, and RECONNECT_DEVICE uses the device FM kept when
			// the last tunnel was created.
			Command cmd = Command.values()[msg.what];

			switch (cmd) {
			case CREATE_TUNNEL:
				createTunnel();
				break;
			case STOP_TUNNEL:
				if (_dev != null) {
					doStopTunnel();
				}
				break;
			case DIRECT_DRWS_LOGIN:
				if (_dev != null) {
					doDriectDrwsLogin();
				}
				break;
			case RECONNECT_DEVICE:
				if (FM.getKeepDevice() != null) {
					doReConnect(FM.getKeepDevice());
				}
				break;	
			case TUNNEL_DRWS_RELOGIN:
				if (_dev != null) {
					doTunnelDrwsReLogin();
				}
				break;
			case TRY_WISHPORT_FOREGROUND:
				if (_dev != null) {
					tryWishportForeground();
				}
				break;
			default:
				break;
			}
		}

		void createTunnel() {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					// The device is kept in FM before the tunnel call so that a later
					// RECONNECT_DEVICE can reuse it.
					FM.setKeepDevice(_dev);
					_service.createTunnel(_dev);
				}
			})).start();
		}

		void doReConnect(final Device dev) {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					_service.createTunnel(dev);
				}
			})).start();
		}
		
		void doStopTunnel() {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					_service.stopTunnel();
				}
			})).start();
		}

		void doDriectDrwsLogin() {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					// Reads the static direct address that onTunnelDrwsLoginSuccess set before
					// posting this command.
					_service.driectDrwsLogin(mDiretIP, mDiretPort);
				}
			})).start();
		}

		void doTunnelDrwsReLogin() {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					_service.tunnelDrwsReLogin();
				}
			})).start();
		}
		
		void tryWishportForeground() {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					_service.tryWishportForeground();
				}
			})).start();
		}

		public Device get_dev() {
			return _dev;
		}

		public void set_dev(Device _dev) {
			this._dev = _dev;
		}
	}

	/**
	 * Called from each outcome and again in onDestroy; it does nothing when no dialog was created
	 * or when the dialog is already hidden.
	 */
	void checkDlgLoadingDismiss() {
		if (mProgDlgLoading != null) {
			if (mProgDlgLoading.isShowing()) {
				mProgDlgLoading.dismiss();
			}
		}
	}
}
