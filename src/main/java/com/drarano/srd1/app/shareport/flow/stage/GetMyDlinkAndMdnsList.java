/*
 * Runs a MyDlink device-list lookup and an mDNS scan side by side and merges their results into
 * one DeviceCombine. doFlow starts both child stages against a private SubHandler and arms a
 * 15-second timeout. The SubHandler stores each list as it arrives and ends the query either when
 * the MyDlink list comes after the mDNS list or when the timeout fires. Ending runs once and
 * clears pending messages. It then hands off to a background thread that probes each mDNS device,
 * drops overlapping entries and posts GET_MYDLINK_AND_MDNS_LIST_RSP to the engine's handler.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import android.os.Message;
import android.util.Log;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.ctrl.MdnsDevice;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.app.shareport.flow.DeviceCombine;
import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.FlowEngine.FlowHandler;
import com.drarano.srd1.app.shareport.flow.FlowEngine.Stage;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.net.DLinkDeviceInfo;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GetMyDlinkAndMdnsList extends GetMyDlinkList {
	FlowDelegate mFlowDelegate;
	/**
	 * Once above 0, handleEndQuery returns early. Nothing in this class resets it, so one instance
	 * produces the merged result at most once.
	 */
	int mFlagCnt;
	SubHandler mSubHandler;
	TimeOutRunnable mTimeOutRunnable;
	FlowEngine.FlowHandler mFlowHandler;
	/**
	 * Milliseconds, the unit postDelayed expects.
	 */
	final int TIMEOUT = 15 * 1000; // 15 sec.

	public GetMyDlinkAndMdnsList(FlowDelegate delegate) {
		mSubHandler = new SubHandler();
		mFlowDelegate = delegate;
		mFlagCnt = 0;
	}

	@Override
	public void doFlow(FlowEngine.FlowHandler flowHandler) {
		mFlowHandler = flowHandler;
		FM.syncFilterList();
		SettingInfo settingInfo = FM.getInstance().getSettingInfo();
		// Both children report to mSubHandler rather than the engine. They receive the delegate
		// directly because SubHandler.getDelegate returns null.
		GetMyDlinkList getMyDlinkList = new GetMyDlinkList(settingInfo);
		getMyDlinkList.setFlowDelegate(mFlowDelegate);
		getMyDlinkList.doFlow(mSubHandler);
		CheckMdns checkMdns = new CheckMdns(mFlowDelegate);
		checkMdns.doFlow(mSubHandler);

		mTimeOutRunnable = new TimeOutRunnable();
		// If a reply never arrives, this timeout forces the merge with whatever was collected,
		// possibly with null lists.
		mSubHandler.postDelayed(mTimeOutRunnable, TIMEOUT);
	}

	@Override
	public String stageTag() {
		return "GetMyDlinkAndMdnsList";
	}

	class SubHandler extends FlowHandler {
		List<MyDlinkDevice> _mydlinkList = null;
		List<MdnsPacket> _mdnsList = null;
		List<MdnsDevice> _mdnsDeviceList = null;
		Map<String, Boolean> _onlineMap = null;

		@Override
		public FlowDelegate getDelegate() {
			return null;
		}

		@Override
		public void startFlow() {
		}

		@Override
		public void stopFlow() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// msg.what must be a Stage ordinal; stages other than the cases below are ignored.
			Stage s = Stage.values()[msg.what];
			switch (s) {
			case CHECK_MDNS_RSP:
				_mdnsList = (List<MdnsPacket>) msg.obj;
				break;
			case GET_MYDLINK_LIST_RSP:
			case GET_NO_MYDLINK_LIST_RSP:
				// Both MyDlink replies are handled alike. The query ends here only if the mDNS
				// list is already stored; when mDNS answers second, the merge waits for TIMEOUT.
				_mydlinkList = (List<MyDlinkDevice>) msg.obj;
				if (_mdnsList != null) {
					this.handleEndQuery();
				}
				break;
			case TIMEOUT:
				this.handleEndQuery();
				break;
			}
		}

		void handleEndQuery() {
			if (mFlagCnt > 0) {
				return;
			}
			mFlagCnt++;
			if (mTimeOutRunnable != null) {
				// Cancels the pending timeout and drops queued messages of these three stages, so
				// they are not handled after the merge begins.
				mSubHandler.removeCallbacks(mTimeOutRunnable);
			}
			mSubHandler.removeMessages(Stage.CHECK_MDNS_RSP.ordinal());
			mSubHandler.removeMessages(Stage.GET_MYDLINK_LIST_RSP.ordinal());
			mSubHandler.removeMessages(Stage.TIMEOUT.ordinal());
			this.combineDeviceList();
		}

		void combineDeviceList() {
			// Probing every mDNS device happens on a new thread, not in the handler. tryMdnsOnline
			// must come first because it builds _mdnsDeviceList and _onlineMap, which filterList
			// reads.
			new Thread(new Runnable() {
				@Override
				public void run() {
					tryMdnsOnline(); // 先試探是否在線上，順便轉換一下格式
					filterList();
					DeviceCombine dc = new DeviceCombine();
					dc.setMdnsDeviceList(_mdnsDeviceList);
					dc.setMydlinkList(_mydlinkList);
					mFlowHandler.sendMessage(mFlowHandler.obtainMessage(Stage.GET_MYDLINK_AND_MDNS_LIST_RSP.ordinal(), dc));

				}
			}).start();
		}

		/**
		 * Each MyDlink device is looked up in _onlineMap by its upper-cased MAC, and a device with
		 * no entry is kept. A probe result of true removes it whatever isOnline says. A result of
		 * false removes it when isOnline is false; false with isOnline true keeps it and removes
		 * mDNS devices with the same MAC instead. Example: AABBCCDDEEFF probed false with isOnline
		 * true keeps the MyDlink entry and drops the mDNS one.
		 */
		void filterList() {
			if (_mydlinkList != null) {
				Iterator<MyDlinkDevice> dIterator = _mydlinkList.iterator();
				Iterator<MdnsDevice> mdnsIterator = _mdnsDeviceList.iterator();
				while (dIterator.hasNext()) {
					MyDlinkDevice dDevice = dIterator.next();

					String key = dDevice.getMac().toUpperCase(Locale.getDefault());
					Boolean bIsOnline = _onlineMap.get(key);
					Boolean isLocal = dDevice.isOnline();

					// det 是否需要filter掉
					boolean bNeedToMove = false;
					if (bIsOnline != null && bIsOnline && isLocal) {
						// 區網線上 廣域線上 違反FSU
						bNeedToMove = true;
					} else if (bIsOnline != null && bIsOnline && !isLocal) {
						// 區網線上 廣域離線 忽略廣域
						bNeedToMove = true;
					} else if (bIsOnline != null && !bIsOnline && !isLocal) {
						// 區網離線 廣域離線 忽略廣域
						bNeedToMove = true;
					} else if (bIsOnline != null && !bIsOnline && isLocal) {
						// 區網離線 廣域線上 忽略區域
						// 移除mdnsDeviceList中同一MAC的元素
						for (mdnsIterator = _mdnsDeviceList.iterator(); mdnsIterator.hasNext();)
							if (key.equals(mdnsIterator.next().getMac()))
								mdnsIterator.remove();
					}
					if (bNeedToMove) {
						dIterator.remove();
					}
				}
			}
		}

		/**
		 * Passed to drws.init; its callbacks are empty, so the probe outcome comes only from
		 * init's return value.
		 */
		class DrwsListener implements IDrwsListener {

			@Override
			public void error(int errType, String msg) {

			}

			@Override
			public void progress(int values, int status) {

			}

			@Override
			public void taskCompleted(long taskId, String param, String result) {

			}

		}

		/**
		 * Builds _mdnsDeviceList from _mdnsList, leaving it empty when no mDNS reply arrived, and
		 * records an online flag per MAC. Addresses containing ':' are skipped entirely, so such
		 * results appear in neither collection.
		 */
		void tryMdnsOnline() {
			Map<String, Boolean> onlineMap = new HashMap<String, Boolean>();
			DrwsProtocol drws = FM.getDrws();
			_mdnsDeviceList = new ArrayList<MdnsDevice>();
			if (_mdnsList != null) {
			for (MdnsPacket mdnsPacket : _mdnsList) {
				MdnsDevice mdnsDev = new MdnsDevice();
				mdnsDev.setAddress(mdnsPacket.getAddress());
				mdnsDev.setName(mdnsPacket.getName());
				mdnsDev.setPort(mdnsPacket.getPort());

				SettingInfo settingInfo = FM.getInstance().getSettingInfo();

				String address = mdnsPacket.getAddress().toString().replace("/", "");
				if (address.contains(":")) {
					// 可能是 fe80/xxx::xxxx:xxxx:xxxx:xxxx 之類的address。。
					continue;
				}

				// The shared SettingInfo from FM is pointed at this device's address and port
				// before the probe.
				settingInfo.setIp(address);
				settingInfo.setPort(mdnsPacket.getPort());

				try {
					// 固定使用8182埠取得裝置資訊
					DLinkDeviceInfo deviceInfo = CommonFun.getDLinkDeviceInfo(mdnsPacket.getAddress().getHostAddress(), 8182);

					// With no device info the device is still added, but with no MAC, no online
					// flag and no map entry, so filterList never matches it.
					if (deviceInfo != null) {
						if (deviceInfo.mac != null)
							deviceInfo.mac = new String(deviceInfo.mac.replace(":", "")).toUpperCase(Locale.getDefault());
						mdnsDev.setMac(deviceInfo.mac);
						mdnsDev.setModelName(deviceInfo.model);

						// A return of 1 marks the device online; any other value marks it offline.
						if (drws.init(mFlowDelegate.getSettingInfo(), new DrwsListener()) == 1) {
							onlineMap.put(deviceInfo.mac.toUpperCase(Locale.getDefault()), true);
							mdnsDev.setOnline(true);
						} else {
							onlineMap.put(deviceInfo.mac.toUpperCase(Locale.getDefault()), false);
							mdnsDev.setOnline(false);
						}
					}
				} catch (Exception e) {
					// Any failure while probing leaves the device offline but still in the list.
					mdnsDev.setOnline(false);
					e.printStackTrace();
				}

				_mdnsDeviceList.add(mdnsDev);
			}
			}

			// Assigned only after the loop, so filterList sees the complete map.
			_onlineMap = onlineMap;
		}
	};

	/**
	 * Posts TIMEOUT to mSubHandler, which ends the query unless it has already ended.
	 */
	class TimeOutRunnable implements Runnable {
		@Override
		public void run() {
			Log.i("FlowEngine", "GetMyDlinkAndMdnsList TIMEOUT");
			mSubHandler.sendMessage(mSubHandler.obtainMessage(Stage.TIMEOUT.ordinal()));
		}
	}
}
