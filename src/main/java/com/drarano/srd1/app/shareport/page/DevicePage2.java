/*
 * Shows one list of mydlink devices and locally discovered mDNS devices, and turns a tap on a row
 * into a login choice handed back to the calling activity. On create it reuses the DeviceCombine
 * cached in FM, or, when none is cached, calls doRefresh. doRefresh loads stored credentials into
 * SettingInfo, shows a loading dialog and starts a DevHandler flow. The handler caches the
 * resulting DeviceCombine in FM and pushes it into the adapter, and updateHandler, registered with
 * FM while the page is resumed, repaints from that same cache. Most exits put an extra such as
 * mdns_login, nolink or exit into a RESULT_OK Intent and finish, so the caller picks the next
 * screen.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.Main20;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.DeviceAdapter;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.KKProgressDialog;
import com.drarano.srd1.app.shareport.ctrl.MdnsDevice;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.app.shareport.flow.DeviceCombine;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.stage.GetMyDlinkAndMdnsList;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DevicePage2 extends DevicePage {

	/**
	 * Static, so it is shared by every instance; it is reassigned from FM's cache in onCreate and
	 * in updateHandler rather than owned by this page.
	 */
	static DeviceCombine mCombineList;
	Intent mSettingPage;
	DevHandler mDevHandler = null;
	DevDelegate mDevDelegate;
	ImageView mBtnDevSetting;
	/**
	 * Holds only the most recent dialog built by showAlertDlg, so closeAlertDlg can only dismiss
	 * that one.
	 */
	AlertDialog mDlgWM; // warning message dialog

	@Override
	protected void onResume() {
		// Registered here and removed in onStop, so FM's icon updates repaint the list only
		// between these two callbacks.
		FM.regIconUpdateHandler(updateHandler);
		super.onResume();
	}

	@Override
	protected void onStop() {
		FM.removeIconUpdateHandler();
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBtnLogout.setVisibility(View.INVISIBLE);

		mBtnDevSetting = (ImageView) findViewById(R.id.imageDevSettings);

		FM.setLinkState(FM.MODE_FAVOR);

		// register button click event
		initDevPageBtn();

		if (FM.getCombineDevice() == null) {
			doRefresh();
		} else {
			mCombineList = FM.getCombineDevice();
			// trigger filter control
			List<MyDlinkDevice> dl = mCombineList.getMydlinkList();
			// The returned image path is not used here; the call is made once for each mydlink
			// model each time the page is created from the cached list.
			if (dl != null && dl.size() >= 1) {
				Iterator<MyDlinkDevice> iter = dl.iterator();
				while (iter.hasNext()) {
					MyDlinkDevice mydevice = iter.next();
					Log.v("filterCall", String.format("getImagePath with %s",
							mydevice.getModelName()));
					FM.getFilterCtl().getImagePath(mydevice.getModelName());
				}
			}

			mDevAdapter.updateDevice(mCombineList);
		}
	}

	@Override
	protected void setListAdapter() {

		// This local shadows the static field, and FM's cache may still be null here; in that case
		// onCreate fills the adapter later through doRefresh.
		DeviceCombine mCombineList = FM.getCombineDevice();

		mDevAdapter = new DeviceAdapter(DevicePage2.this, mCombineList);

	}

	protected void initDevPageBtn() {

		// Settings button
		mBtnDevSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("tag", "mBtnDevSetting");
				mSettingPage = new Intent(mThis, SettingPage.class);

				// Request code 1 is the only code that onActivityResult acts on.
				startActivityForResult(mSettingPage, 1);
			}
		});

	}

	private void initLang() {
		Resources resources = getResources();
		Configuration config = new Configuration();

		// A language value of 0 keeps the device's default locale, and any other value forces US
		// English; the dialogs call this before getString, so their text follows the setting.
		if (FM.getInstance().getSettingInfo().getLang().intValue() == 0) {
			config.locale = Locale.getDefault();
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		} else {
			config.locale = Locale.US;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

		DeviceAdapter.DataHolder data2 = (DeviceAdapter.DataHolder) view.getTag();

		// The row view's tag is cast to DataHolder, so every row the adapter produces must carry
		// one.
		if (data2.isMdnsDevice == false) {
			if (data2.isOnline == false) {
				WM_Show_OnlyOK(R.string.error, R.string.offlineDev);
				return;
			}
			mMyDlinkDevice = FM.getMyDlinkDeviceList();
			if (mMyDlinkDevice != null && mMyDlinkDevice.size() > 0) {
				// The adapter position indexes the mydlink list directly, which relies on mydlink
				// rows coming before mDNS rows. The loop then looks in mDevs for the same mydlink
				// number and passes that index to the parent. For example, a match on the third
				// entry of mDevs sends index 2. With no match, nothing happens.
				MyDlinkDevice device = mMyDlinkDevice.get(position);
				// loop for getting our AppData

				int indexWithAppData = 0;
				for (Device dev : mDevs) {

					if (dev.get_mydlinkno() == device.getMydlinkno()) {

						super.onItemClick(arg0, view, indexWithAppData, id);

						return;
					}

					++indexWithAppData;
				}
			}
		} else {

			if (data2.isOnline == true) {

				// For an online mDNS row, the chosen device's IP and port go into SettingInfo, and
				// the caller receives mdns_login=1.
				setSelMdnsInfo(position);

				Intent i = new Intent();
				i.putExtra("mdns_login", 1);
				setResult(RESULT_OK, i);
				finish();

			} else {
				// For an offline mDNS row, the dialog's OK button opens SettingPage and Cancel
				// just closes it.
				WM_Show_OKNG(R.string.error, R.string.AuthAdminFail, R.string.setup,
						R.string.cancel);
			}
		}
	}

	@Override
	protected void startMainActivityForResult(boolean favoriteOnly) {
		// Clearing the cache makes the next visit to this page fetch the list again; favoriteOnly
		// true reports a failed tunnel login, and false a successful one.
		FM.setCombineDevice(null); // reset CombineDevice
		FM.getInstance().setFavoriteOnly(favoriteOnly);
		Intent i = new Intent();
		if (favoriteOnly) {
			i.putExtra("tunnel_login_fail", 1);
		} else {
			i.putExtra("tunnel_login_success", 1);
		}
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing happens while service is null. Otherwise the tunnel listener is re-pointed at
		// this page and the thread flag is cleared before the result is read. Any result other
		// than cancel from the settings page also closes this page.
		if (service != null) {
			service.setTunnelListener(this);
			service.setmTunnelThreadRunning(false);

			if (requestCode == 1) {

				if (resultCode == RESULT_CANCELED) {
					Log.i("tag", "Activity.RESULT_CANCELED");
				} else {
					Log.i("tag", "Activity resultcode=" + resultCode);

					finish();
				}
			}
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread. Closing the message always
	 * clears the cached list. Only offlineDev and OnlyPlayLocal then return nolink=1 and finish;
	 * noInternet and err9006 pass the outer test but fail the inner one, so the page stays open.
	 */
	void WM_Show_OnlyOK(final int nMsgTitleID, final int nMsgContentID) {
		runOnUiThread(new Runnable() {
			public void run() {

				initLang();

				checkDlgLoadingDismiss();
				String strMsgTitle = getResources().getString(nMsgTitleID);
				String strMsgContent = getResources().getString(nMsgContentID);

				ErrMsgCtrl.getInstance(mThis).outputMsg(mThis, 0,
						strMsgTitle, strMsgContent, true, true, new View.OnClickListener() {
							public void onClick(View arg0) {
								FM.setCombineDevice(null); // reset CombineDevice
								if (nMsgContentID == R.string.offlineDev
										|| nMsgContentID == R.string.noInternet
										|| nMsgContentID == R.string.OnlyPlayLocal
										|| nMsgContentID == R.string.err9006) {
									if (nMsgContentID != R.string.err9006
											&& nMsgContentID != R.string.noInternet) {
										// when my dlink device is offline,
										// return native login
										Intent i = new Intent();
										i.putExtra("nolink", 1);
										setResult(RESULT_OK, i);
										finish();

									}
								}
							}
						});

			}
		});
	}

	/**
	 * Reuses the edit_dlg layout as a two-button confirm by hiding its text field. OK acts only
	 * when the OK label is setup (open SettingPage and finish), or when the label is ok with the
	 * ExitApp message (return exit=1). Cancel closes the dialog when its label is cancel.
	 */
	void WM_Show_OKNG(final int nMsgTitleID, final int nMsgContentID, final int nMsgOKID,
			final int nMsgNGID) {
		runOnUiThread(new Runnable() {
			public void run() {

				initLang();

				checkDlgLoadingDismiss();
				String strMsgTitle = getResources().getString(nMsgTitleID);
				String strMsgContent = getResources().getString(nMsgContentID);
				String strMsgOK = getResources().getString(nMsgOKID);
				String strMsgNG = getResources().getString(nMsgNGID);

				View outerView = showAlertDlg(strMsgTitle, strMsgContent, R.layout.edit_dlg, true);
				EditText edit_pwd = (EditText) outerView.findViewById(R.id.editName);
				edit_pwd.setVisibility(View.GONE);

				Button btnOK = (Button) outerView.findViewById(R.id.btnOK);
				Button btnCancel = (Button) outerView.findViewById(R.id.btnCancel);

				btnOK.setText(strMsgOK);
				btnCancel.setText(strMsgNG);

				btnOK.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (nMsgOKID == R.string.setup) {
							closeAlertDlg();
							Intent i = new Intent(mThis, SettingPage.class);
							startActivity(i);
							finish();
						} else if (nMsgOKID == R.string.ok && nMsgContentID == R.string.ExitApp) {

							Intent i = new Intent();
							i.putExtra("exit", 1);
							setResult(RESULT_OK, i);
							mThis.finish();
						}

					}
				});
				btnCancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (nMsgNGID == R.string.cancel) {
							closeAlertDlg();
						} else if (nMsgNGID == R.string.cancel && nMsgContentID == R.string.ExitApp) {
							closeAlertDlg();
						}
					}
				});
			}
		});
	}

	/**
	 * alert dialog
	 */
	private View showAlertDlg(String strTitle, String strMsg, int nLayoutID, boolean bWarning) {
		// Inflated with no parent, so the view can be attached through builder.setView.
		View view = LayoutInflater.from(this).inflate(nLayoutID, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(strTitle);

		if (bWarning) {
			builder.setIcon(R.drawable.warning_icon48);
		}

		if (strMsg != "") {
			builder.setMessage(strMsg);
		}

		builder.setView(view);
		mDlgWM = builder.create();
		mDlgWM.show();

		return view;
	}

	/**
	 * close AlertDlg
	 */
	void closeAlertDlg() {
		if (mDlgWM != null) {
			if (mDlgWM.isShowing()) {
				mDlgWM.dismiss();
			}
		}
	}

	/**
	 * Clears the cached list and opens Main20 with plain startActivity, leaving this page open
	 * underneath.
	 */
	void startMain2ActivityForResult(boolean favoriteOnly) {
		FM.setCombineDevice(null); // reset CombineDevice
		FM.getInstance().setFavoriteOnly(favoriteOnly);

		// to Main2
		Intent i = new Intent(mThis, Main20.class);
		startActivity(i);
	}

	private void showWM_Exit() {
		WM_Show_OKNG(R.string.warning, R.string.ExitApp, R.string.ok, R.string.cancel);
	}

	void setSelMdnsInfo(int pos) {
		DeviceCombine comLst = FM.getCombineDevice();

		List<MdnsDevice> mdnsDeviceList = comLst.getMdnsDeviceList();
		List<MyDlinkDevice> mydlinkDeviceList = comLst.getMydlinkList();

		int nMdnsLen = 0;
		int nMydlinkLen = 0;

		if (mdnsDeviceList != null) {
			nMdnsLen = mdnsDeviceList.size();
		}
		if (mydlinkDeviceList != null) {
			nMydlinkLen = mydlinkDeviceList.size();
		}
		// The mdns entries come after the mydlink ones, so the position less the mydlink count is
		// the mdns entry picked; the picked device becomes the mdns list the login flow reads.
		pos = pos - nMydlinkLen;
		// A negative value means the tap was on a mydlink row, so nothing is changed.
		if (pos >= 0) {
			// Every '/' is removed from the address text, so a form with a leading slash becomes a
			// bare IP string.
			String strAddress = mdnsDeviceList.get(pos).getAddress().toString()
					.replace("/", "");
			int nPort = mdnsDeviceList.get(pos).getPort();
			SettingInfo si = FM.getInstance().getSettingInfo();

			si.setIp(strAddress);
			si.setPort(nPort);
			FM.setMdnsList(Collections.<MdnsPacket>singletonList(mdnsDeviceList.get(pos)));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the refresh icon acts; the logout button was hidden in onCreate and its click
		// returns at once.
		switch (v.getId()) {
		case R.id.imgRefresh:
			doRefresh();
			break;
		case R.id.btnLogout: {
			return;
		}
		}
	}

	@Override
	protected void doRefresh() {
		// Without a network connection, only the warning is shown and no flow starts.
		if (!CommonFun.isOnline(getApplicationContext())) {
			WM_Show_OnlyOK(R.string.warning, R.string.noInternet);
			return;
		}

		// Must run before the flow starts, because the flow reads the same SettingInfo passed to
		// the delegate below.
		this.getSharedPreferences();
		
		checkDlgLoadingDismiss();
		// The dialog dismisses itself after 60 * 1000 ms, that is 60 seconds; the timeout only
		// closes the dialog and does not end the flow.
		mProgDlgLoading = KKProgressDialog.show(this, "", getString(R.string.loading), 60 * 1000L,
				new KKProgressDialog.ITimeoutListener() {
					@Override
					public void onTimeout() {
						checkDlgLoadingDismiss();
					}
				});

		// Each refresh builds a new delegate and a new handler; the terminate flag is never set
		// here, so it stays false.
		mDevDelegate = new DevDelegate();
		SettingInfo si = FM.getInstance().getSettingInfo();

		mDevDelegate.setCtx(mThis.getApplicationContext());
		mDevDelegate.setSettingInfo(si);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new DevHandler(mDevDelegate).startFlow();
			}
		});
	}

	@Override
	public void onTunnelDrwsLoginSuccess() {
		Log.i("tag", "DevicePage2.onTunnelDrwsLoginSuccess");
		// Switches to relay mode and copies each setting field by field into FM's kept SettingInfo
		// before the foreground step is posted.
		FM.setDrws(service.getDrws());
		FM.setLinkState(FM.MODE_RELAY);
		FM.getInstance().setFavoriteOnly(false);

		// backup setting info
		SettingInfo settingInfoSave = FM.getKeepSettingInfo();
		SettingInfo si = FM.getInstance().getSettingInfo();
		settingInfoSave.setBackgroundMode(si.getBackgroundMode());
		settingInfoSave.setId(si.getId());
		settingInfoSave.setIp(si.getIp());
		settingInfoSave.setLang(si.getLang());
		settingInfoSave.setMydlinkAccount(si.getMydlinkAccount());
		settingInfoSave.setMydlinkPwd(si.getMydlinkPwd());
		settingInfoSave.setPort(si.getPort());
		settingInfoSave.setPwd(si.getPwd());

		handler.sendMessage(handler.obtainMessage(Command.TRY_WISHPORT_FOREGROUND.ordinal(), null));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is swallowed while loading is on screen; otherwise it asks to confirm exit, and
			// either way the key is consumed.
			if (mProgDlgLoading != null && mProgDlgLoading.isShowing()) {
				return true;
			}
			showWM_Exit();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Gives the flow stages the application context, the current settings and a stop flag that
	 * they can poll.
	 */
	class DevDelegate implements FlowDelegate {
		boolean terminateTask = false;
		Context ctx;
		SettingInfo settingInfo;

		@Override
		public boolean isTerminateTask() {
			return terminateTask;
		}

		@Override
		public Context getContext() {
			return ctx;
		}

		@Override
		public SettingInfo getSettingInfo() {
			return settingInfo;
		}

		public void setbTerminateTask(boolean bTerminateTask) {
			this.terminateTask = bTerminateTask;
		}

		public void setCtx(Context c) {
			this.ctx = c;
		}

		public void setSettingInfo(SettingInfo settingInfo) {
			this.settingInfo = settingInfo;
		}

	}

	/**
	 * Starts the fetch of mydlink and mDNS devices and receives each stage's reply on the thread
	 * it was created on.
	 */
	public class DevHandler extends FlowEngine.FlowHandler {
		DevDelegate mDelegate;

		public DevHandler(DevDelegate mDelegate) {

			this.mDelegate = mDelegate;
		}

		@Override
		public FlowDelegate getDelegate() {
			return mDelegate;
		}

		@Override
		public void startFlow() {
			new GetMyDlinkAndMdnsList(mDelegate).doFlow(this);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.what must be a Stage ordinal; a value outside that range makes the array lookup
			// throw.
			FlowEngine.Stage rsp = FlowEngine.Stage.values()[msg.what];

			switch (rsp) {
			case GET_MYDLINK_AND_MDNS_LIST_RSP:

				checkDlgLoadingDismiss();

				// Any other payload only dismisses the loading dialog and leaves the list
				// unchanged.
				if (msg.obj instanceof DeviceCombine) {
					
					DeviceCombine combine = (DeviceCombine) msg.obj;
					FM.setCombineDevice(combine);
					
					// trigger filter control
					List<MyDlinkDevice> dl = combine.getMydlinkList();

					if (dl != null) {
						Iterator<MyDlinkDevice> iter = dl.iterator();
						while (iter.hasNext()) {
							MyDlinkDevice mydevice = iter.next();
							FM.getFilterCtl().getImagePath(mydevice.getModelName());
						}
					}

					mDevAdapter.updateDevice(combine);
				}
				break;
			default:
				break;
			}
			// Every message, handled here or not, is also passed to FlowHandler.
			super.handleMessage(msg);
		}

		@Override
		public void stopFlow() {

		}

	}

	/**
	 * Left empty; the back key is already consumed in onKeyDown before it can reach here.
	 */
	@Override
	public void onBackPressed() {
		
	}

	/**
	 * Ignores the message content and repaints from FM's cached list whenever any message arrives,
	 * skipping the update while the cache is null.
	 */
	private Handler updateHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			runOnUiThread(new Runnable() {
				public void run() {
					mCombineList = FM.getCombineDevice();
					if (mCombineList != null) {
						mDevAdapter.updateDevice(mCombineList);
						Log.i("filterCall", "updateHandler");
					}
				}
			});
		}
	};

	/**
	 * Loads the saved device and mydlink credentials from shared preferences
	 * (decrypting them when they are stored encrypted) into SettingInfo.
	 */
	private void getSharedPreferences() {
		final String KEY_ACCOUNT = "ACCOUNT";
		final String KEY_PASSWORD = "PASSWORD";
		final String KEY_PORT = "PORT";
		final String KEY_ENCRYPT = "ENCRYPT";

		SharedPreferences setPref = getSharedPreferences("SETTINGS", MODE_PRIVATE);
		String settingsFilter = setPref.getString(KEY_ENCRYPT, "");
		// The account defaults to admin and is decoded only when it differs from that and the
		// ENCRYPT flag is "1"; a failed decode leaves the stored text in place.
		String deviceId = setPref.getString(KEY_ACCOUNT, "admin");

		if (!deviceId.equals("admin") && settingsFilter.equals("1")) {
			try {
				deviceId = CommonFun.AESDecode(deviceId, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String devicePwd = setPref.getString(KEY_PASSWORD, "");

		if (!devicePwd.equals("") && settingsFilter.equals("1")) {
			try {
				devicePwd = CommonFun.AESDecode(devicePwd, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setPref.getString(KEY_PORT, "8181");

		SharedPreferences logPref = getSharedPreferences("LOGIN_INFO", MODE_PRIVATE);
		String logUsr = logPref.getString(KEY_ACCOUNT, "");

		if (!logUsr.equals("") && settingsFilter.equals("1")) {
			try {
				logUsr = CommonFun.AESDecode(logUsr, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String logPwd = logPref.getString(KEY_PASSWORD, "");

		if (!logPwd.equals("") && settingsFilter.equals("1")) {
			try {
				logPwd = CommonFun.AESDecode(logPwd, FM.ENCRYPTION_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only the id, password and mydlink account and password are written; the port read above
		// does not reach SettingInfo.
		SettingInfo settingInfo = FM.getInstance().getSettingInfo();
		settingInfo.setId(deviceId);
		settingInfo.setPwd(devicePwd);
		settingInfo.setMydlinkAccount(logUsr);
		settingInfo.setMydlinkPwd(logPwd);
	}
}
