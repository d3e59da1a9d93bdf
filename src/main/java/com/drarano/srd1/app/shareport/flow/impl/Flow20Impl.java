/*
 * A Handler-driven state machine that takes the app from a configuration check to a device login
 * or to a page shown to the user. Each message's what is a Stage ordinal; each case either starts
 * the next stage through runStage or posts a SHOW_* or login-result Stage to mIPCHandler, which
 * carries every outcome out of this class. The configuration responses set isLocalMode, and later
 * cases read it to pick the local mDNS/DRWS path or the remote mydlink path. Device addresses
 * reach the login stages through the shared setting info, and device lists reach the device page
 * through FM.setCombineDevice. startFlow must be called to post START.
 */
package com.drarano.srd1.app.shareport.flow.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.ctrl.MdnsDevice;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.app.shareport.flow.DeviceCombine;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine.FlowHandler;
import com.drarano.srd1.app.shareport.flow.FlowEngine.Stage;
import com.drarano.srd1.app.shareport.flow.stage.CheckConfig;
import com.drarano.srd1.app.shareport.flow.stage.CheckDrwsLogin;
import com.drarano.srd1.app.shareport.flow.stage.CheckDrwsStatus;
import com.drarano.srd1.app.shareport.flow.stage.CheckMdns;
import com.drarano.srd1.app.shareport.flow.stage.CheckNetwork;
import com.drarano.srd1.app.shareport.flow.stage.GetMyDlinkAndMdnsList;
import com.drarano.srd1.app.shareport.flow.stage.GetMyDlinkList;
import com.drarano.srd1.app.shareport.service.SharePortService;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.net.DLinkDeviceInfo;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacketStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Flow20Impl extends FlowHandler {

	/**
	 * True after the admin-only config reply and false after the admin-plus-mydlink reply; a
	 * remote lookup that finds exactly one mDNS device also switches it to true.
	 */
	boolean isLocalMode;

	/**
	 * Built by CHECK_DRWS_STATUS_RSP from the probed mDNS devices, or by GET_MYDLINK_LIST_RSP when
	 * more than one mydlink device is returned.
	 */
	DeviceCombine combineList = null;
	List<MdnsDevice> mdnsDeviceList = null;

	FlowDelegate mDelegate;
	Handler mIPCHandler;
	SharePortService mShareportService;

	// Set when exactly one mDNS device was found during the remote lookup,
	// so that a wrong-password reply falls back to case A)
	boolean mCaseCD_OnlyOne_Mdns = false;

	public Flow20Impl(FlowDelegate delegate, Handler handler,
			SharePortService shareportService) {
		mDelegate = delegate;
		mIPCHandler = handler;
		mShareportService = shareportService;
	}

	public boolean isLocalMode() {
		return isLocalMode;
	}

	public void setLocalMode(boolean isLocalMode) {
		this.isLocalMode = isLocalMode;
	}

	@Override
	public void startFlow() {
		// Posting START to this handler makes handleMessage run CheckConfig first.
		sendEmptyMessage(Stage.START.ordinal());
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.what must be a valid Stage ordinal, or values() throws
		// ArrayIndexOutOfBoundsException.
		Stage stage = Stage.values()[msg.what];
		// Stays null unless a case finds a List in msg.obj; the null checks below then treat the
		// reply as having no devices.
		List mdnsReturnList = null;

		switch (stage) {
		case START:
			runStage(new CheckConfig());
			break;

		case CHECK_CONFIG_ADMIN_ONLY_RSP:
			isLocalMode = true;
			runStage(new CheckNetwork(mDelegate));
			break;

		case CHECK_CONFIG_ADMIN_MYDLINK_RSP:
			isLocalMode = false;
			runStage(new CheckNetwork(mDelegate));
			break;

		case CHECK_NETWORK_WIFI_RSP:
			FM.getFilterCtl();
			if (isLocalMode) {// Local
				runStage(new CheckMdns(mDelegate));
			} else {// Remote
				runStage(new GetMyDlinkAndMdnsList(mDelegate));
			}
			break;

		// On mobile data, local mode skips discovery and goes to case A, while remote mode asks
		// only for the mydlink list, using FM's setting info.
		case CHECK_NETWORK_MOBILE_RSP:
			FM.getFilterCtl();
			if (isLocalMode) {// Local A)
				showWM_A();
			} else {// Remote new mode
				GetMyDlinkList action = new GetMyDlinkList(FM.getInstance()
						.getSettingInfo());
				action.setFlowDelegate(mDelegate);
				runStage(action);
			}
			break;

		case CHECK_NETWORK_NO_CONNECT_RSP:
			showWM_NoInternet();
			break;

		case CHECK_MDNS_RSP: {
			if (msg.obj instanceof List)
				mdnsReturnList = (List) msg.obj;

			if (isLocalMode) { // Local
				// With no mDNS reply, a first install shows case A and any later run shows
				// favourites only.
				if (mdnsReturnList == null || mdnsReturnList.size() == 0) {// A)
					if (FM.getIsFirstInstall())
						showWM_A();
					else
						showWM_FavorOnly();

				} else { // mDns size >= 1

					// only one mDNS->DRWS login flow
					if (mdnsReturnList != null && mdnsReturnList.size() == 1) {

						setMdnsIpPortToFM(((MdnsPacket) mdnsReturnList.get(0))
								.getAddress().toString().replaceAll("/", ""),
								((MdnsPacket) mdnsReturnList.get(0)).getPort());

						runStage(new CheckDrwsLogin(mDelegate));

					} else { // more than one mDNS->show DeviceList page(ignore
								// MyDLinkList)
							// first check the drws status of every mdns device
						if (mdnsReturnList != null
								&& mdnsReturnList.size() > 1)
							runStage(new CheckDrwsStatus(mDelegate,
									mdnsReturnList));
					}
				}
			} else { // Remote
				// Remote mode probes whatever list arrived, even null or empty; the status reply
				// then always goes to the device page.
				runStage(new CheckDrwsStatus(mDelegate, mdnsReturnList));
			}
		}
			break;

		// Only a local login marks FM's link state as local; the OK result is forwarded to
		// mIPCHandler in both modes.
		case CHECK_DRWS_LOGIN_OK:
			if (isLocalMode) {
				FM.setLinkState(FM.MODE_LOCAL);
			}
			mIPCHandler.sendMessage(mIPCHandler
					.obtainMessage(Stage.CHECK_DRWS_LOGIN_OK.ordinal()));
			break;

		case CHECK_DRWS_LOGIN_NG: {
			// A payload that is not a Long is dropped without any message being sent.
			if (msg.obj instanceof Long) {
				long result = (Long) msg.obj;
				if (result == 5003) {// wrong pass
					// 5003 is treated as a wrong password: in remote mode, or in local mode
					// without the single-mDNS flag, the password page is shown; otherwise the flag
					// is cleared and case A is shown.
					if (!isLocalMode // Remote login, ignore pwd-input
							|| !mCaseCD_OnlyOne_Mdns) { // Local & multi-SR D1,
														// pwd-input
						showWM_BCD();
					} else {
						mCaseCD_OnlyOne_Mdns = false;
						showWM_A();
					}
				} else if (result != 1) {// login fail,include of mydlink login &
											// drws login
					showWM_ErrorCode(result);
				}
			}
		}
			break;

		case CHECK_DRWS_STATUS_RSP: {
			// The list is rebuilt on every status reply, which replaces the previous one.
			mdnsDeviceList = new ArrayList<MdnsDevice>();
			DrwsProtocol protocol = FM.getDrws();
			DLinkDeviceInfo info;
			if (msg.obj instanceof List) {
				mdnsReturnList = (List) msg.obj;
				for (MdnsPacketStatus mps : (List<MdnsPacketStatus>) mdnsReturnList) {
					MdnsDevice md = new MdnsDevice();
					md.setAddress(mps.getAddress());
					md.setName(mps.getName());
					md.setPort(mps.getPort());

					// skip IPv6 addresses
					if (mps.getAddress().toString().replace("/", "")
							.contains(":")) {
						continue;
					}

					try {
						// Device info is requested from port 8182 of the IPv4 host; on a null
						// reply the device is still added, with no MAC, model or online flag set.
						info = CommonFun.getDLinkDeviceInfo(mps.getAddress()
								.getHostAddress(), 8182);
						if (info != null) {
							if (info.mac != null) {
								// Normalises the MAC, e.g. "00:1a:2b:3c:4d:5e" becomes
								// "001A2B3C4D5E".
								String mac = info.mac.replace(":", "");
								info.mac = new String(mac)
										.toUpperCase(Locale.getDefault());
							}
							md.setMac(info.mac);
							md.setModelName(info.model);
							// The delegate's setting info is pointed at each probed device in
							// turn, so after the loop it holds the last one; in the single-device
							// case that device is the one the login below runs against.
							mDelegate.getSettingInfo().setIp(mps.getAddress().getHostAddress());
							mDelegate.getSettingInfo().setPort(mps.getPort());
							// The same protocol object is initialised with the delegate's setting
							// info, pointed above at each device in turn.
							long result = protocol.init(
									mDelegate.getSettingInfo(),
									new DrwsListener());
							// Only a result of 1 from init counts as the device being online.
							if (result == 1) {
								md.setOnline(true);
							} else {
								md.setOnline(false);
							}
						}
					} catch (Exception e) {
						// Any failure while probing marks the device offline, but the device is
						// still added to the list.
						md.setOnline(false);
						e.printStackTrace();
					}

					mdnsDeviceList.add(md);
				}

				// When msg.obj is not a List, combineList keeps its earlier value, and remote mode
				// shows that on the device page.
				combineList = new DeviceCombine();
				combineList.setMdnsDeviceList(mdnsDeviceList);
			}

			if (isLocalMode) { // Local
				if (mdnsReturnList == null || mdnsReturnList.size() == 0) {// A)
					showWM_FavorOnly();
				} else { // mDns size >= 1

					// only one mDNS->DRWS login flow
					if (mdnsReturnList != null && mdnsReturnList.size() == 1) {

						runStage(new CheckDrwsLogin(mDelegate));

					} else {
						if (mdnsReturnList != null
								&& mdnsReturnList.size() > 1)
							showDeviceList(combineList);
					}
				}
			} else {// Remote mode
				showDeviceList(combineList);
			}
		}
			break;

		// Zero devices shows favourites only, and more than one shows the device page. A single
		// online device logs in remotely only when the first entry of FM's device list has the
		// same mydlink number; otherwise nothing is sent. A single offline device shows the
		// offline page.
		case GET_MYDLINK_LIST_RSP:

			if (msg.obj instanceof List) {
				List<MyDlinkDevice> list = (List<MyDlinkDevice>) msg.obj;
				if (list != null) {
					int devCnt = list.size();
					Log.i("FlowEngine", "[GET_MYDLINK_LIST_RSP]count device=" + devCnt);
					if (devCnt == 0) {// B)
						showWM_FavorOnly();
					} else if (devCnt == 1) {
						MyDlinkDevice mydevice = list.get(0);
						if (mydevice.isOnline()) {
							Log.i("FlowEngine", "[GET_MYDLINK_LIST_RSP]devCnt=1,"
									+ "doRemoteLogin()");
							List<Device> deviceList = FM.getDeviceList();
							// FM.getDeviceList() must hold at least one entry here, or get(0)
							// throws.
							if (deviceList.get(0).get_mydlinkno() == mydevice
									.getMydlinkno()) {
								FM.setKeepDevice(deviceList.get(0));
								doRemoteLogin(deviceList.get(0));
							}
						} else {
							showWM_Offline();
						}
					} else {
						combineList = new DeviceCombine();
						combineList.setMydlinkList(list);
						showDeviceList(combineList);
					}
				}
			}
			break;
		case GET_NO_MYDLINK_LIST_RSP:// show favor only
			showWM_FavorOnly();
			break;

		case GET_MYDLINK_AND_MDNS_LIST_RSP:

			if (msg.obj instanceof DeviceCombine) {
				DeviceCombine combine = (DeviceCombine) msg.obj;
				mdnsDeviceList = combine.getMdnsDeviceList();
				List<MyDlinkDevice> mydlinkList = combine.getMydlinkList();
				int mdnsCnt = 0;
				int mydlinkCnt = 0;
				int devCnt = 0;
				if (mdnsDeviceList != null)
					mdnsCnt = mdnsDeviceList.size();
				if (mydlinkList != null)
					mydlinkCnt = mydlinkList.size();
				// For example, 1 mDNS device and 2 mydlink devices give devCnt 3, which reaches
				// the account checks and then the device page.
				devCnt = mdnsCnt + mydlinkCnt;
				Log.i("FlowEngine", "[GET_MYDLINK_AND_MDNS_LIST_RSP]count device="
						+ devCnt);
				if (devCnt == 0) {// A)
					showWM_FavorOnly();
				} else if (devCnt == 1) {
					if (mdnsCnt == 1) {
						// With one mDNS device and no mydlink device, the flow switches to a local
						// login and sets the flag, so a later wrong-password reply leads to case A
						// instead of the password page.
						mCaseCD_OnlyOne_Mdns = true;
						Log.i("FlowEngine", "[GET_MYDLINK_AND_MDNS_LIST_RSP]mdnsCnt=1,"
								+ "doLocalLogin()");
						MdnsDevice mdev = mdnsDeviceList.get(0);

						setMdnsIpPortToFM(mdev.getAddress().toString()
								.replaceAll("/", ""), mdev.getPort());
						isLocalMode = true;
						doLocalLogin();
					} else if (mydlinkList != null && mydlinkCnt == 1) {
						// An expired account stops the flow. An unverified email only posts a
						// notice, with fromLocal true, and the remote login still goes on.
						FM.getUserData();
						if (FM.getUserData() != null
								&& FM.getUserData().getAccountExpired()) {
							showWM_AccountExpired();
							return;
						}
						if (FM.getUserData() != null
								&& !FM.getUserData().getEmailVerified()) {
							showWM_AccountNotVerify(true);
						}
						MyDlinkDevice mydevice = mydlinkList.get(0);
						if (mydevice.isOnline()) {
							Log.i("FlowEngine", "[GET_MYDLINK_AND_MDNS_LIST_RSP]"
									+ "mydlinkCnt=1,doRemoteLogin()");
							List<Device> deviceList = FM.getDeviceList();
							if (deviceList.get(0).get_mydlinkno() == mydevice
									.getMydlinkno()) {
								doRemoteLogin(deviceList.get(0));
							}
						} else {
							showWM_Offline();
						}
					}
				} else {
					// Account checks apply only when at least one mydlink device is present, and
					// here an unverified email also stops the flow. Lists with only mDNS devices
					// go straight to the device page.
					if (mydlinkList != null && mydlinkCnt >= 1) {// login
						FM.getUserData();
						if (FM.getUserData() != null
								&& FM.getUserData().getAccountExpired()) {
							showWM_AccountExpired();
							return;
						}
						if (FM.getUserData() != null
								&& FM.getUserData().getEmailVerified() == false) {
							showWM_AccountNotVerify(false);
							return;
						}
					}
					// The combine from the message is shown as-is; combineList is not updated.
					showDeviceList(combine);
				}
			}
			break;
		}

		// The returns in the account checks skip this call, so those messages never reach
		// FlowHandler's own handling.
		super.handleMessage(msg);
	}

	// store the mDNS host in the current setting info
	void setMdnsIpPortToFM(String ip, int port) {
		// Writes into the singleton FM instance's setting info.
		SettingInfo sInfo = FM.getInstance().getSettingInfo();
		sInfo.setIp(ip);
		sInfo.setPort(port);
	}

	private void showWM_A() {
		// Each showWM_* helper posts one Stage ordinal to mIPCHandler; the error-code and
		// not-verify helpers also attach a payload as obj.
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(Stage.SHOW_WM_A
				.ordinal()));
	}

	private void showWM_BCD() {
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(Stage.SHOW_WM_BCD
				.ordinal()));
	}

	private void showWM_NoInternet() {
		mIPCHandler.sendMessage(mIPCHandler
				.obtainMessage(Stage.SHOW_WM_NO_CONNECTION.ordinal()));
	}

	private void showWM_ErrorCode(Long rt) {
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(
				Stage.SHOW_WM_ERROR_CODE.ordinal(), rt));
	}

	private void showWM_FavorOnly() {
		mIPCHandler.sendMessage(mIPCHandler
				.obtainMessage(Stage.SHOW_WM_FAVOR_ONLY.ordinal()));
	}

	private void showWM_Offline() {
		mIPCHandler.sendMessage(mIPCHandler
				.obtainMessage(Stage.SHOW_WM_OFFLINE.ordinal()));
	}

	private void showWM_AccountExpired() {
		mIPCHandler.sendMessage(mIPCHandler
				.obtainMessage(Stage.SHOW_WM_EXPIRED.ordinal()));
	}

	private void showWM_AccountNotVerify(boolean fromLocal) {
		mIPCHandler.sendMessage(mIPCHandler.obtainMessage(
				Stage.SHOW_WM_NOT_VERIFY.ordinal(), fromLocal));
	}

	// login to device with authentication
	private void doLocalLogin() {
		runStage(new CheckDrwsLogin(mDelegate));
	}

	private void showDeviceList(DeviceCombine combine) {
		FM.setCombineDevice(combine);
		mIPCHandler.sendMessage(mIPCHandler
				.obtainMessage(Stage.SHOW_DEVICE_PAGE.ordinal()));
	}

	// login to selected mydlink device
	private void doRemoteLogin(final Device dev) {
		FM.setKeepDevice(dev);
		// The tunnel listener is installed before the thread starts, so it is in place when
		// createTunnel runs. Tunnel creation runs off this handler's thread.
		mShareportService.setTunnelListener(new TunnelListener(
				mShareportService, mIPCHandler));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				mShareportService.createTunnel(dev);
			}
		});
		thread.start();
	}

	@Override
	public FlowDelegate getDelegate() {
		return null;
	}

	@Override
	public void stopFlow() {

	}

}
