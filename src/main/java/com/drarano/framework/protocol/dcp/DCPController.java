/*
 * Runs device control over the local network as a single shared instance that drives one
 * DCPUtility, mDCPManager. Each per-device operation sets a timeout, a retry count, a reply
 * Handler and a command for the attached DCPDevice, then starts the manager. The matching Handler
 * parses the reply, updates the attached device and calls the caller's listener. Scanning runs
 * apart from this on a ScanThread, which keeps resending a discovery command and posts events to a
 * ScanDCPDeviceHandler; that handler copies qualifying devices into mLocalDevicesList. attach must
 * come before any per-device call, and since all operations share mDCPManager, the handler set by
 * the latest call is the one it holds.
 */
package com.drarano.framework.protocol.dcp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarano.framework.misc.log.L;
import com.drarano.framework.protocol.common.Base64;
import com.drarano.framework.protocol.common.Utils;
import com.drarano.framework.protocol.entity.PPPoEInfo;
import com.drarano.framework.protocol.entity.StaticIPInfo;
import com.drarano.framework.protocol.entity.WirelessInfo;

import java.util.ArrayList;
import java.util.List;

public class DCPController {
	private static final String TAG = "DCPController";
	private static DCPController mInstance;
	/**
	 * Read and changed by every reply handler (password, token, ports, network mode,
	 * registration), so all of them act on whatever device attach set last.
	 */
	private DCPDevice mDCPDevice; // attached DCPDevice
	private DCPUtility mDCPManager; // Utility class to operate device
	private String mCurrentCommand;
	private String mResponse;
	
	private CheckInternetConnectionHandler checkInternetConnectionHandler;
	private ScanThread scanThreadForLocalList; // used to scan device in local list
	private ScanDCPDeviceHandler scanDeviceHandler;

	private ScanThread scanThreadForBabyCam;
	private ScanDCPDeviceHandler scanBabyCamHandler;

	//timeout milliseconds
	private int TIMEOUT = 90*1000;
	/**
	 * Passed with TIMEOUT (90 000 ms) to mDCPManager at the start of every per-device operation.
	 */
	private int RETRY = 60;
	private int SET_RETRY = 30;
	/**
	 * Static and acquired once, on the first successful getInstance; nothing in this class
	 * releases it, so it is held for as long as the process runs.
	 */
	private static WifiManager.MulticastLock mlock;
	private static Context mAppContext;
	private SetPasswordHandler setPasswordHandler;
	private SearchWirelessHandler searchWirelessHandler;
	private CheckPasswordHandler checkPasswordHandler;
	private NetworkHandler networkHandler;
	private RestartServerHandler restartServerHandler;
	private ForceRestartHandler forceRestartHandler;
	private SetRegisterFlagHandler setRegisterFlagHandler;
	private AccessMydlinkInfoHandler accessMydlinkInfoHandler;

	/**
	 * forceRestartDevice sends this string Base64-encoded in a C= field to DCP 2.0 devices;
	 * filterCommand masks C= fields, so it never appears in the lists shown to callers.
	 */
	public static String CMD_FORCE_KILL = "killall signalc";

	/**
	 * Outcomes reported by SetRegisterFlagHandler: success when the reply lacks R or has a
	 * non-zero R and parses, fail on an R of 0 or an exception, timeout on message 0.
	 */
	public interface OnSetRegisterFlagListener{
		public void onSetRegisterFlagSuccess();
		public void onSetRegisterFlagTimeout();
		public void onSetRegisterFlagFail();
	}

	/**
	 * callback for access mydlink info
	 */
	public interface OnAccessMydlinkInfoListener{
		public void onAccessMydlinkInfoError();
		public void onAccessMydlinkInfoFinish();
		public void onAccessMydlinkInfoTimeout();
	}
	
	/**
	 * call back for restart device
	 *
	 */
	public interface OnForceRestartListener{
		public void onForceRestartTimeout();
		public void onFinish();
	}
	
	/**
	 * call back for restart device
	 *
	 */
	public interface OnRestartServerListener{
		public void onRestartServerTimeout();
		public void onRestartServerSuccess();
		public void onRestartServerFail();
	}
	
	/**
	 * callback for network setting
	 *
	 */
	public interface OnNetworkListener{
		public void onNetworkTimeout();
		public void onFinish();
	}
	
	/**
	 * onUnregistedDeviceNoMydlinkNO fires when an unregistered device's reply leaves no numeric
	 * device number on mDCPDevice, even though the password check itself passed or was skipped.
	 */
	public interface OnCheckPasswordListener{
		public void onCheckPasswordTimeout();
		public void onPasswordCorrect();
		public void onPasswordWrong();
		public void onUnregistedDeviceNoMydlinkNO();
	}

	public interface OnSearchWirelessListener{
		public void onSearchWirelessTimeout();
		public void onWirelessFind(WirelessInfo info);
	}
	
	/**
	 *  implements this to use internet connection check
	 */
	public interface OnCheckInternetConnectionListener{
		public void onConnectionTimeout();
		public void onConnectionSuccess();
	}
	
	public interface OnSetPasswordListener{
		public void onSetPasswordTimeout();
		public void onSetPasswordSuccess();
		public void onSetPasswordFail();
	}
	
	/**
	 * Carried in msg.obj by ScanThread; ScanDCPDeviceHandler acts only on DISCOVERY (after each
	 * round) and DISCOVERY_SUCCESS (after the last round), and every other value falls to its
	 * default branch.
	 */
	public enum DCP_EVENT {
		DCP_EVENT_DISCOVERY,
		DCP_EVENT_DISCOVERY_SUCCESS,
		DCP_EVENT_BIND_TIMEOUT,
		DCP_EVENT_BIND_FAIL,
		DCP_EVENT_BIND_SUCCESS,
		DCP_EVENT_BIND_FORCE_RESTART_FINISH,
		DCP_EVENT_BIND_BEGIN_REGISTER,
		DCP_EVENT_BIND_OPENAPI_BEGIN,
		DCP_EVENT_BIND_OPENAPI_SUCCESS,
		DCP_EVENT_BIND_OPENAPI_FAIL,
		DCP_EVENT_BIND_RESET_REGISTER_FLAG;
	}

	/**
	 * Filled by addDCPDeviceToList and cleared at the start of every scan run, so after a scan it
	 * holds only that run's DCS devices, with no MAC repeated.
	 */
	private ArrayList<DCPDevice> mLocalDevicesList = new ArrayList<DCPDevice>();

	/**
	 * Only the first call with a non-null context builds the instance and takes the multicast
	 * lock; later contexts are ignored, and a null context before any instance exists returns
	 * null.
	 */
	public static DCPController getInstance(Context context){
		if(mInstance==null && context != null){
			mAppContext = context;
			mInstance = new DCPController(context);
			// multicast lock so that broadcast replies from devices are received
			try{
				WifiManager wm = (WifiManager)mAppContext.getSystemService(Context.WIFI_SERVICE);
				if(wm != null){
					// Holding a multicast lock lets the Wi-Fi stack pass through the multicast and
					// broadcast replies that discovery relies on; failures are only printed, and
					// the instance is still returned.
					mlock = wm.createMulticastLock("dcpcontrollerlock");
					mlock.acquire();
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}

		return mInstance;
	}

	/**
	 * Handlers built here bind to the Looper of the thread that first calls getInstance, so every
	 * listener callback runs on that thread.
	 */
	private DCPController(Context context){
		super();
		mDCPManager = DCPUtility.getInstance();
		String macAddress = DCPTool.getMacAddress(context);
		mDCPManager.setMac(macAddress);

		setPasswordHandler = new SetPasswordHandler();
		checkInternetConnectionHandler = new CheckInternetConnectionHandler();

		scanDeviceHandler = new ScanDCPDeviceHandler();
		// These first threads are never started, but they keep scanThreadForLocalList and
		// scanThreadForBabyCam non-null, so scanBabyCam and stopScanBabyCam can call stopThread
		// before any scan was run.
		scanThreadForLocalList = new ScanThread(scanDeviceHandler, 0);

		scanBabyCamHandler = new ScanDCPDeviceHandler();
		scanThreadForBabyCam = new ScanThread(scanBabyCamHandler, 0);

		searchWirelessHandler = new SearchWirelessHandler();
		checkPasswordHandler = new CheckPasswordHandler();
		networkHandler = new NetworkHandler();
		restartServerHandler = new RestartServerHandler();
		forceRestartHandler = new ForceRestartHandler();
		setRegisterFlagHandler = new SetRegisterFlagHandler();
		accessMydlinkInfoHandler = new AccessMydlinkInfoHandler();

	}

	/**
	 * attach the selected device
	 * @param device
	 */
	public void attach(DCPDevice device){
		mDCPDevice = device;
	}
	
	public void stopDCP(){
		mDCPManager.stop();
	}
	
	/**
	 * check mydlinkno and mydlinkno status of device
	 * @param listener
	 */
	public void getMydlikInfo(OnAccessMydlinkInfoListener listener){
		// Sends command 2 with no parameters; the reply arrives at AccessMydlinkInfoHandler as
		// message 2, and message 0 reports a timeout.
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		accessMydlinkInfoHandler.setListener(listener);
		mDCPManager.setHandler(accessMydlinkInfoHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice, String.valueOf(2));
		mDCPManager.start();
	}
	
	/**
	 * Writes the flag as G=flag through command 2; SetRegisterFlagHandler then reads the G value
	 * in the reply to set the device's registered state.
	 */
	public void setRegisterFlag(int flag,OnSetRegisterFlagListener listener){
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		setRegisterFlagHandler.setRegisterFlag(flag, listener);
		mDCPManager.setHandler(setRegisterFlagHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice, String.valueOf(2),
				"G=" + flag);
		mDCPManager.start();
	}

	/**
	 * DCP 2.0 devices get an S command carrying the Base64 kill string. Older devices go through a
	 * network-mode round trip, which ForceRestartHandler finishes by comparing reported modes.
	 */
	public void forceRestartDevice(OnForceRestartListener listener){
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		forceRestartHandler.setListener(listener);
		mDCPManager.setHandler(forceRestartHandler);
		if ("2.0".equals(mDCPDevice.getDcpVersion())) {
			mDCPManager.setCommandToCurrentDevice(mDCPDevice, "S",
					"C=" + Base64.encode(CMD_FORCE_KILL));
		}else{
			// The command first writes the current mode value ("0=0" when the mode is 0), while
			// the handler expects the other value (1). The first reply therefore mismatches, the
			// handler sends "0=1", and onFinish fires once the device reports 1.
			if(mDCPDevice.getNetworkMode() == 0){
				forceRestartHandler.setNetworkMode(1);
				mDCPManager.setCommandToCurrentDevice(mDCPDevice, String.valueOf(3),
						"0=0");
			}else{
				forceRestartHandler.setNetworkMode(0);
				mDCPManager.setCommandToCurrentDevice(mDCPDevice, String.valueOf(3),
						"0=1");
			}			
		}

		mDCPManager.start();
	}
	
	public void setDevicePassword(String password, OnSetPasswordListener listener){
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		// The handler keeps its own copy of the new password, because the attached device's
		// password changes only after the device confirms.
		setPasswordHandler.setPassword(password);
		setPasswordHandler.setListener(listener);
		mDCPManager.setHandler(setPasswordHandler);
		// DCP 2.0 uses command 7, whose reply is judged by its R field in case 7 of
		// SetPasswordHandler; older versions use command 2, whose echoed P field is compared in
		// case 2.
		if ("2.0".equals(mDCPDevice.getDcpVersion())) {
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(7),
					"P=" + password);
		}else{
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(2),
					"P=" + password);
		}
		mDCPManager.start();
	}
	
	/**
	 * scan device interface
	 *
	 */
	public interface OnDCPScanListener{
		public void onAddDCPDevices();
		public void onScanFinish();
	}

	// Call this method to scan device to mLocalDevicesList
	public void scanDCPDevices(OnDCPScanListener listener){
		// Only the listener changes here; the same ScanDCPDeviceHandler also fills
		// mLocalDevicesList.
		scanDeviceHandler.setListener(listener);
		// A Java Thread can be started only once, so each scan needs a new ScanThread.
		scanThreadForLocalList = new ScanThread(scanDeviceHandler, 0);
		scanThreadForLocalList.start();

	}

	// this method should be called after scanDCPDevices for baby cam added
	public void scanBabyCam(OnDCPScanListener listener){
		// With the 20 000 ms default, ScanThread runs 20000 / 1500 = 13 rounds by integer
		// division, about 19.5 seconds.
		scanBabyCam(listener, true, 20 * 1000);
	}

	public void scanBabyCam(OnDCPScanListener listener, int time){
		scanBabyCam(listener, true, time);
	}

	// this method should be called after scanDCPDevices for baby cam added
	public void scanBabyCam(OnDCPScanListener listener, boolean bGetMydlinkInfo, int interval){
		// Stops any running local scan first, so two scan threads do not both drive mDCPManager
		// and clear mLocalDevicesList.
		scanThreadForLocalList.stopThread();
		scanBabyCamHandler.setListener(listener);
		mDCPManager.setCommand("27,1;M=FF:FF:FF:FF:FF:FF;D=ALL");
		scanThreadForBabyCam = new ScanThread(scanBabyCamHandler, interval);
		scanThreadForBabyCam.setGetMydlinkInfo(bGetMydlinkInfo);
		scanThreadForBabyCam.start();
	}

	public void stopScanBabyCam(){
		L.d(TAG, "stopScanBabyCam", "---------------stopScanBabyCam");
		// Stopping this way posts no DISCOVERY_SUCCESS, so onScanFinish is not called for that
		// scan.
		scanThreadForBabyCam.stopThread();
	}

	/**
	 * scan thread, send DCP scan command every 1.5 seconds 
	 *
	 */
	private class ScanThread extends Thread{

		private Handler handler;
		/**
		 * Set by stopThread from another thread and checked after every sleep, so the loop ends
		 * within one interval or at once if the sleep is interrupted.
		 */
		private boolean interrupt = false;
		private boolean bGetMydlinInfo = false;
		/**
		 * Total scan length in ms; the round count is nTimeout / nInterval, so 90 000 ms gives 60
		 * rounds of 1500 ms.
		 */
		private int nTimeout = 90*1000;
		private int nInterval = 1500;
		/**
		 * The interval argument does not change the 1500 ms spacing; any value above 1500 replaces
		 * the total length instead, and 0 keeps 90 s.
		 */
		public ScanThread(Handler h, int interval){
			handler = h;
			if(interval > nInterval)
				nTimeout = interval;
		}

		public void setGetMydlinkInfo(boolean bInfo){
			bGetMydlinInfo = bInfo;
		}

		@Override
		public void run() {

			// Clears both the manager's list and mLocalDevicesList before scanning, so devices
			// from an earlier run do not carry over.
			mDCPManager.clearDeviceList();
			mLocalDevicesList.clear();
			mDCPManager.setGetMydlinkInfo(bGetMydlinInfo);
			mDCPManager.startScan();
			for(int i=0 ;i<nTimeout/nInterval && !interrupt; i++){
				// The discovery command is reset every round before the sleep, so each round sends
				// it again.
				mDCPManager.setCommand("27,1;M=FF:FF:FF:FF:FF:FF;D=ALL");
				try{
					// stopThread interrupts this sleep; the exception is only printed, and the
					// interrupt check below then ends the loop.
					Thread.sleep(nInterval);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				if(!interrupt){
					handler.sendMessage(handler.obtainMessage(0, DCP_EVENT.DCP_EVENT_DISCOVERY));
				}else{
					break;
				}
			}
			// A full run stops the scan and clears the new and unregistered lists itself; after
			// stopThread these steps are skipped, since stopThread already did them.
			if(!interrupt){
				mDCPManager.stopScan();
				mDCPManager.clearNewDeviceList();
				mDCPManager.clearUnregisteredDeviceList();
				handler.sendMessage(handler.obtainMessage(0, DCP_EVENT.DCP_EVENT_DISCOVERY_SUCCESS));
			}
		}

		/**
		 * Sets the flag before calling Thread.interrupt, so a sleep woken by the interrupt always
		 * sees interrupt as true.
		 */
		public void stopThread(){
			interrupt = true;
			interrupt();

			mDCPManager.stopScan();
			mDCPManager.clearNewDeviceList();
			mDCPManager.clearUnregisteredDeviceList();

		}
	}
	
	/**
	 * Scan handler, receive message of scanning devices
	 *
	 */
	private class ScanDCPDeviceHandler extends Handler{

		private OnDCPScanListener listener;

		public void setListener(OnDCPScanListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the handler's Looper thread, not the scan thread, so mLocalDevicesList is
			// appended there while ScanThread.run clears it from the scan thread.
			DCP_EVENT event = (DCP_EVENT)msg.obj;

			switch (event) {
			case DCP_EVENT_DISCOVERY_SUCCESS:
				listener.onScanFinish();
				break;
			case DCP_EVENT_DISCOVERY:
				addDCPDeviceToList();
				listener.onAddDCPDevices();
				break;

			default:
				break;

			}
		}

	};
		
	/**
	 * Copies from the manager's list only models whose name contains "DCS" and skips MACs already
	 * present. Registered devices are appended; unregistered ones go to the front when new and to
	 * the end otherwise.
	 */
	private void addDCPDeviceToList(){
		
		List<DCPDevice> localDevicesList = mDCPManager.getDeviceList();
		L.d("DCPController", "addDCPDeviceToList", "local devices:"+localDevicesList.size());
		for (int i = 0; i < localDevicesList.size(); i++) {
			// only DCS models are listed
			DCPDevice device = (DCPDevice) localDevicesList.get(i);
			if(device.getModelName().contains("DCS")){
				if (device.isRegistered()) {
					if(!isExistedItemInList(device)){
						mLocalDevicesList.add(localDevicesList.get(i));
					}
				} else {
					if(!isExistedItemInList(device)){
						if(device.isNewDevice()){
							// With existing list [A, B] and new unregistered device N, the list
							// becomes [N, A, B], so new devices come first.
							mLocalDevicesList.add(0, device);
						}else{
							mLocalDevicesList.add(device);
						}		
					}						
				}
			}							
		}				
	}
	
	/**
	 * Compares MACs ignoring case, so "AA:BB" and "aa:bb" count as the same device; the loop is
	 * linear in the list size.
	 */
	private boolean isExistedItemInList(DCPDevice device){
		for(int i=0;i<mLocalDevicesList.size(); i++){
			if(mLocalDevicesList.get(i).getMac().equalsIgnoreCase(device.getMac())){
				return true;
			}
		}
		return false;
	}

	/**
	 * checkInternetConnection handler
	 *
	 */
	private class CheckInternetConnectionHandler extends Handler{
		
		private OnCheckInternetConnectionListener listener;

		public void setListener(OnCheckInternetConnectionListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// Message 8 is the reply to command 8 sent by checkInternetConnection; 0 is the
			// timeout; other codes are ignored.
			switch (msg.what) {
			case 8:
				listener.onConnectionSuccess();
				break;
			case 0:
				listener.onConnectionTimeout();
				break;
			default:
				break;
			}
		}		
	};

	/**
	 * checkInternetConnection
	 * @param listener
	 */
	public void checkInternetConnection(OnCheckInternetConnectionListener listener){
		// The C=10;U=host parameters are sent with the host Base64-encoded for DCP 2.0 and as
		// plain text otherwise.
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		checkInternetConnectionHandler.setListener(listener);
		mDCPManager.setHandler(checkInternetConnectionHandler);
		if ("2.0".equals(mDCPDevice.getDcpVersion())) {
			String encodingStr = new String(Base64.encode("www.device-cloud.example"));
			mDCPManager.setCommandToCurrentDevice(mDCPDevice, String.valueOf(8),
					"C=10;U=" + encodingStr);
		}else{
			mDCPManager.setCommandToCurrentDevice(mDCPDevice, String.valueOf(8),
					"C=10;U=www.device-cloud.example");
		}

		mDCPManager.start();
	}
	
	/**
	 * search wireless handler
	 */
	private class SearchWirelessHandler extends Handler{
		private OnSearchWirelessListener listener;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				DCPMessage message = (DCPMessage)msg.obj;
				String modeString = "";
				String securityString = "";
				String encryptionString = "";
				
				// The SSID stored by searchWirelessNetwork is Base64-encoded, and the entry
				// containing that encoded text is taken as the match.
				String wirelessSSID = mDCPManager.getSsid();
				String wirelessSSIDString = new String(Base64.encode(wirelessSSID));
				String l = message.get("L");
				// L holds '&'-separated entries, each a comma-separated field list; the first
				// entry containing the encoded SSID wins and the loop stops there.
				String[] wireLessInfo = l.split("&");
				for(String info:wireLessInfo){
					String[] ts = info.split(",");
					if(info.contains(wirelessSSIDString)){
						if ("2.0".equals(mDCPDevice.getDcpVersion())){
							// For an entry "<enc>,a,b,c" on DCP 2.0, mode is a, security b and
							// encryption c. Older versions read fields 6, 5 and 4, so their
							// entries need at least seven fields.
							modeString = ts[1];
							securityString = ts[2];
							encryptionString = ts[3];
						}else {
							modeString = ts[6];
							securityString = ts[5];
							encryptionString = ts[4];
						}
						break;
					}
				}
				// When no entry matches, mode, security and encryption stay empty strings, and
				// onWirelessFind is still called with the SSID.
				WirelessInfo wirelessInfo = new WirelessInfo();
				wirelessInfo.setMode(modeString);
				wirelessInfo.setSecurity(securityString);
				wirelessInfo.setEncryption(encryptionString);
				wirelessInfo.setSsid(wirelessSSID);
				listener.onWirelessFind(wirelessInfo);
				break;
			case 0:
				listener.onSearchWirelessTimeout();
				break;
			default:
				break;
			}
		}

		public void setListener(OnSearchWirelessListener listener) {
			this.listener = listener;
		}
		
		
	};
	
	/**
	 * search wireless
	 * @param ssid
	 * @param listener
	 */
	public void searchWirelessNetwork(String ssid,OnSearchWirelessListener listener){
		// The SSID is stored on mDCPManager, and SearchWirelessHandler reads it back from there
		// when the command 4 reply arrives.
		mDCPManager.setSsid(ssid);
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		searchWirelessHandler.setListener(listener);
		mDCPManager.setHandler(searchWirelessHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(4));
		mDCPManager.start();
	}


	
	/**
	 * checkPassword handler
	 *
	 */
	private class CheckPasswordHandler extends Handler{
		private OnCheckPasswordListener listener;
		/**
		 * True makes case 3 go on to send command 2 to fetch binding data for unregistered
		 * devices; false ends at onPasswordCorrect.
		 */
		private boolean bGetMydlinkInfo = true;

		public void setGetMydlinkInfo(boolean bInfo){
			bGetMydlinkInfo = bInfo;
		}

		public void setListener(OnCheckPasswordListener listener){
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Reached for pre-2.0 devices directly, or for 2.0 devices after case 3 sends command
			// 2. A P field is matched against Base64 of the stored password; registered devices
			// pass at once, and unregistered ones still need a device number.
			case 2:
				DCPMessage message = (DCPMessage)msg.obj;
				String passwordString = message.get("P");
				String deviceNumber = message.get("U");
				String deviceToken = message.get("Y");
				if(passwordString != null){
					String localPassswordString = new String(Base64.encode(mDCPDevice.getPassword()));
					if (localPassswordString.equals(passwordString)) {
						if(mDCPDevice.isRegistered()){
							listener.onPasswordCorrect();
						}else{
							setDeviceBindingInfo(deviceNumber, deviceToken);
							if(TextUtils.isEmpty(mDCPDevice.getDeviceNumber())){
								listener.onUnregistedDeviceNoMydlinkNO();
							}else{
								listener.onPasswordCorrect();
							}
						}
					}else{
						listener.onPasswordWrong();
					}
				}else{
					// With no P in the reply, no password comparison happens; the result depends
					// only on whether binding info gives a device number.
					setDeviceBindingInfo(deviceNumber, deviceToken);
					if(TextUtils.isEmpty(mDCPDevice.getDeviceNumber())){
						listener.onUnregistedDeviceNoMydlinkNO();
					}else{
						listener.onPasswordCorrect();
					}
				}
				break;
			case 0:
				listener.onCheckPasswordTimeout();
				break;
			// The DCP 2.0 reply to command 3: R equal to "1" means the password was accepted, and
			// any other value, including a missing R, is reported as wrong.
			case 3:
				DCPMessage message1 = (DCPMessage)msg.obj;
				String status = message1.get("R");
				if("1".equals(status)){
					// Missing or empty ports fall back to 80 and 443, and the IP changes only when
					// field 23 is present.
					mDCPDevice.setHttpPort(!TextUtils.isEmpty(message1.get("50"))
							? message1.get("50") : "80");
					mDCPDevice.setHttpsPort(!TextUtils.isEmpty(message1.get("51"))
							? message1.get("51") : "443");
					if(message1.get("23") != null)
						mDCPDevice.setIp(message1.get("23"));

					if(mDCPDevice.isRegistered() || !bGetMydlinkInfo){ // do not get mydlinkno when already linked
						listener.onPasswordCorrect();
					}else{
						// Sends a follow-up command 2 through the same handler, so its reply comes
						// back to case 2 of this handler.
						mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(2));
					}
				}else{
					listener.onPasswordWrong();
				}


				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * check password
	 * @param password
	 */
	public void checkPasswordAndGetMydlinkNO(String password, OnCheckPasswordListener listener){
		// Stores the candidate password on the device before sending, so the handler can Base64 it
		// for the comparison and setDeviceBindingInfo can use it as a token.
		mDCPDevice.setPassword(password);

		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		checkPasswordHandler.setListener(listener);
		checkPasswordHandler.setGetMydlinkInfo(true);
		mDCPManager.setHandler(checkPasswordHandler);
		if(!"2.0".equals(mDCPDevice.getDcpVersion())){
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(2));
		}else{
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(3));
		}

		mDCPManager.start();
	}

	/**
	 * check password
	 * @param password
	 */
	public void checkPassword(String password, OnCheckPasswordListener listener){
		// Same exchange as checkPasswordAndGetMydlinkNO, but with binding-info retrieval turned
		// off, so a DCP 2.0 reply ends in case 3.
		mDCPDevice.setPassword(password);
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		checkPasswordHandler.setListener(listener);
		checkPasswordHandler.setGetMydlinkInfo(false);
		mDCPManager.setHandler(checkPasswordHandler);
		if(!"2.0".equals(mDCPDevice.getDcpVersion())){
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(2));
		}else{
			mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(3));
		}

		mDCPManager.start();
	}

	/**
	 * Sets the token from Y, or for pre-2.0 devices falls back to the password. It then takes the
	 * first 8 characters of the device number, trims them and keeps them only if they are all
	 * digits; the API site always comes from the full string.
	 */
	private void setDeviceBindingInfo(String deviceNumber, String deviceToken){
		if (!TextUtils.isEmpty(deviceToken)) {
			mDCPDevice.setDeviceToken(deviceToken);
		} else if (!"2.0".equals(mDCPDevice.getDcpVersion())) { // devices before DCP 2.0 use the password as token
			mDCPDevice.setDeviceToken(mDCPDevice.getPassword());
		}

		if (deviceNumber != null) {
			// Example: "  123456xyz" gives "  123456", trimmed to "123456", which is all digits
			// and becomes the device number. A value shorter than 8 characters leaves both the
			// number and the API site unchanged.
			if (deviceNumber.length() >= 8) {
				String deviceCode = deviceNumber.substring(0, 8).trim(); // first 8 characters, whitespace removed
				mDCPDevice.setApiSite(Utils.getDeviceApiSite(deviceNumber));
				if (deviceCode.matches("^\\d+$")) {
					mDCPDevice.setDeviceNumber(deviceCode);
				}
			}
		}
	}
	/**
	 * Network handler
	 */
	private class NetworkHandler extends Handler{
		
		private OnNetworkListener listener;

		public void setListener(OnNetworkListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reply to command 3 from either the get or the set calls. Missing ports default to 80
			// and 443, and a missing IP becomes an empty string.
			case 3:
				DCPMessage message = (DCPMessage)msg.obj;
				String httpPort = message.get("50")!= null? 
						message.get("50"):"80";
				String httpsPort = message.get("51") != null? 
						message.get("51"):"443";
				String ip = message.get("23") != null? message.get("23"):"";
				String dhcp = message.get("0");
				String pppoe = message.get("6");
				String upnp = message.get("9");
				
				mDCPDevice.setHttpPort(httpPort);
				mDCPDevice.setHttpsPort(httpsPort);
				mDCPDevice.setIp(ip);
				
				// Field 0 reads as DHCP on/off and field 6 as PPPoE on/off. Any other pair, for
				// example both "1" or either missing, leaves the device's network mode unchanged.
				if("1".equals(dhcp) && "0".equals(pppoe)){
					//DHCP
					mDCPDevice.setNetworkMode(0);
				}else if("0".equals(dhcp) && "1".equals(pppoe)){
					//PPPoE
					mDCPDevice.setNetworkMode(1);
				}else if("0".equals(dhcp) && "0".equals(pppoe)){
					//STATIC
					mDCPDevice.setNetworkMode(2);
				}
				
				// Only an exact "1" in field 9 gives connection mode 1; a missing field gives 0.
				if("1".equals(upnp)){
					mDCPDevice.setConnectionMode(1);
				}else{
					mDCPDevice.setConnectionMode(0);
				}
				
				listener.onFinish();
				break;
			case 0:
				listener.onNetworkTimeout();
				break;

			default:
				break;
			}
		}		
	};
	
	/**
	 * get network information
	 * @param listener
	 */
	public void getNetworkInfo(OnNetworkListener listener){
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(3));
		mDCPManager.start();
	}
	
	/**
	 * set network information
	 * @param listener
	 */
	public void setNetworkInfo(String command,OnNetworkListener listener){
		// The command string is sent unchanged as parameters of command 3, so callers must build
		// it in the device's key=value;... form.
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(3),command);
		mDCPManager.start();
	}
	
	/**
	 * set DHCP
	 * @param listener
	 */
	public void setNetworkDHCP(OnNetworkListener listener){
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		// Uses the same fields NetworkHandler reads, 0=1 and 6=0, which that handler maps to
		// network mode 0, and also clears field 9.
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(3),
				"0=1;6=0;9=0");
		mDCPManager.start();
	}
	
	/**
	 * set PPPoE
	 * @param listener
	 */
	public void setNetworkPPPoE(PPPoEInfo pppoeInfo,OnNetworkListener listener){
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		// PPPoEInfo builds its own parameter string, and the reply is parsed like any other
		// command 3 reply.
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(3),
				pppoeInfo.getPPPoESetupCommand());
		mDCPManager.start();
	}
	
	/**
	 * set Static IP
	 * @param listener
	 */
	public void setNetworkStaticIP(StaticIPInfo info,OnNetworkListener listener){
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		networkHandler.setListener(listener);
		mDCPManager.setHandler(networkHandler);
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(3),
				info.getStaticIPSetupCommand());
		mDCPManager.start();
	}
	
	/**
	 * restartHandler
	 *
	 */
	private class RestartServerHandler extends Handler{

		private OnRestartServerListener listener;

		public void setListener(OnRestartServerListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reply to command 9: R equal to "1" means success, and any other value, including a
			// missing R, means failure.
			case 9:
				DCPMessage message = (DCPMessage)msg.obj;
				String result = message.get("R");
				if("1".equals(result)){
					listener.onRestartServerSuccess();
				}else{
					listener.onRestartServerFail();
				}
				break;
			case 0:
				listener.onRestartServerTimeout();
				break;
			default:
				break;
			}
		}		
	};
	
	/**
	 * Restart device
	 * @param restartLocal
	 * @param restartServer
	 * @param listener
	 */
	public void restartServer(boolean restartLocal, boolean restartServer, OnRestartServerListener listener){
		mDCPManager.setTimeOut(TIMEOUT);
		mDCPManager.setRetryCommandTimes(RETRY);
		restartServerHandler.setListener(listener);
		mDCPManager.setHandler(restartServerHandler);
		
		String command = "";
		// The four flag pairs map to L and N fields; for example restartLocal false with
		// restartServer true sends only "N=1", and both false sends "L=0;N=0".
		if(restartLocal && restartServer){
			command = "L=1;N=1";
		}else if(!restartLocal && !restartServer){
			command = "L=0;N=0";
		}else if(!restartLocal && restartServer){
			command = "N=1";
		}else if(restartLocal && !restartServer){
			command = "L=1";
		}
		
		mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(9),
				command);
		mDCPManager.start();
	}
	/**
	 *  get a list of devices which has been found by scanning
	 * @return
	 */
	public ArrayList<DCPDevice> getDCPDeviceList(){

		// Returns the live list rather than a copy, so its contents change during the next scan,
		// which clears it.
		return mLocalDevicesList;
	}

	public DCPDevice getCurrentDCPDevice(){
		return mDCPDevice;
	}

	/**
	 * Returns a new list with each of the manager's sent commands masked by filterCommand; a null
	 * source gives an empty list.
	 */
	public List<String> getCmdList() {
		List<String> sendCommandList = new ArrayList<String>();
		List<String> cmdList = mDCPManager.getmCmdList();
		if (cmdList != null) {
			for(String s:cmdList){
				s = filterCommand(s);
				sendCommandList.add(s);
			}
		}
		return sendCommandList;
	}

	public List<String> getRspList() {
		List<String> rspList = new ArrayList<String>();
		List<String> cmdList = mDCPManager.getmRspList();
		if (cmdList != null) {
			for(String s:cmdList){
				s = filterCommand(s);
				rspList.add(s);
			}
		}
		return rspList;
	}

	public String getCurrentCommand() {
		String currentCmd = mDCPManager.getCommand();
		if (currentCmd != null) {
			currentCmd = filterCommand(currentCmd);
		}
		return currentCmd;
	}

	/**
	 * Masks the manager's last response; a null response is returned as null.
	 */
	public String getResponse() {
		String mResponse = mDCPManager.getResponse();
		if (mResponse != null) {
			mResponse = filterCommand(mResponse);
		}
		return mResponse;
	}
	
	// masks sensitive fields (X, P, U, C) before the command is shown
	private String filterCommand(String command) {
		// Splits on ';' and replaces each part whose value starts with X=, P=, U= or C= with that
		// key and XXX. Example: "2;P=abc;U=123" becomes "2;P=XXX;U=XXX".
		String TEMP_STRING = "";
		if (command != null) {
			String[] arr = command.split(";");
			if (arr.length > 0) {
				for (String info : arr) {
					// indexOf(...) == 0 tests for a prefix, so a part such as "AP=1" is not
					// masked.
					if (info.indexOf("X=") == 0) {
						TEMP_STRING = "X=XXX";
						command = command.replace(info, TEMP_STRING);
					}
					if (info.indexOf("P=") == 0) {
						TEMP_STRING = "P=XXX";
						command = command.replace(info, TEMP_STRING);
					}
					if (info.indexOf("U=") == 0) {
						TEMP_STRING = "U=XXX";
						command = command.replace(info, TEMP_STRING);
					}
					if (info.indexOf("C=") == 0) {
						TEMP_STRING = "C=XXX";
						command = command.replace(info, TEMP_STRING);
					}
				}
			}
		}
		return command;
	}
	
	/**
	 * setpassword handler
	 *
	 */
	private class SetPasswordHandler extends Handler{
		
		private String password;
		private OnSetPasswordListener listener;
		/**
		 * Counts failed command 7 replies in the current attempt: 0 lets one retry happen, and it
		 * is reset to 0 after success or after the second failure.
		 */
		private int failTimes = 0;

		public void setPassword(String password){
			this.password = password;
		}
		
		public void setListener(OnSetPasswordListener listener){
			this.listener = listener;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				DCPMessage message = (DCPMessage)msg.obj;
				String passwordString = message.get("P");
				// The device echoes its password in P, Base64-encoded, so success means the echo
				// matches the encoding of the new password.
				if(passwordString != null){
					String localPasswordString = new String(Base64.encode(password));
					if (localPasswordString.equals(passwordString)) {

						mDCPDevice.setPassword(password);
						// An empty password after the update marks the device as new; any other
						// value clears that mark.
						if("".equals(mDCPDevice.getPassword())){
							mDCPDevice.setNewDevice(true);
						}else{
							mDCPDevice.setNewDevice(false);
						}
						listener.onSetPasswordSuccess();
					}else{
						listener.onSetPasswordFail();
					}			
				}else{
					listener.onSetPasswordFail();
				}
				break;
			case 0:
				listener.onSetPasswordTimeout();
				break;
			case 7:
				DCPMessage response = (DCPMessage) msg.obj;
				String result = response.get("R");
				if ("1".equals(result)) {
					failTimes = 0;
					mDCPDevice.setPassword(password);
					if ("".equals(mDCPDevice.getPassword())) {
						mDCPDevice.setNewDevice(true);
					} else {
						mDCPDevice.setNewDevice(false);
					}
					listener.onSetPasswordSuccess();
				} else {
					// retry the set password command once before reporting failure
					if (failTimes == 0) {
						failTimes = 1;
						// The new password is put on the device only while the retry command is
						// built, and the device password is reset to "" right after.
						mDCPDevice.setPassword(password);
						mDCPManager.setCommandToCurrentDevice(mDCPDevice, String.valueOf(7),
								"P=" + password);
						mDCPDevice.setPassword("");
					} else {
						failTimes = 0;
						listener.onSetPasswordFail();
					}
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	private class ForceRestartHandler extends Handler{

		private OnForceRestartListener listener;
		/**
		 * The mode value the device must report in field 0 before onFinish; set by
		 * forceRestartDevice for pre-2.0 devices.
		 */
		private int networkMode;

		public void setListener(OnForceRestartListener listener){
			this.listener = listener;
		}
		
		public void setNetworkMode(int mode){
			this.networkMode = mode;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				DCPMessage message = (DCPMessage)msg.obj;
				String mode = message.get("0");
				// On a mismatch the handler sends command 3 again with the expected mode, so the
				// exchange repeats until the device reports that mode or the manager times out.
				if(Integer.parseInt(mode) == networkMode){
					listener.onFinish();
				}else{
					mDCPManager.setCommandToCurrentDevice(mDCPDevice,String.valueOf(3),
							"0=" + networkMode);
				}
				break;
			case 0:
				listener.onForceRestartTimeout();
				break;
				// Message 66 also ends the restart with onFinish, without checking any reply
				// fields.
				case 66:
					listener.onFinish();
					break;
			default:
				break;
			}
		}
		
	};

	/**
	 * set RegisterFlag Handler
	 */
	private class SetRegisterFlagHandler extends Handler{
		private int mOldTokenRetryCount;
		private int registerFlag;
		private OnSetRegisterFlagListener listener;

		public void setRegisterFlag(int flag, OnSetRegisterFlagListener listener){
			this.registerFlag = flag;
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			// Stays 0 unless G parses, so a missing or non-numeric G leaves the device marked
			// unregistered.
			int toBeRegisterFlag = 0;
			switch(msg.what){
				case 2:
					DCPMessage msgGet = (DCPMessage)msg.obj;
					String deviceCode = msgGet.get("U");
					String deviceToken = msgGet.get("Y");
					String flag = msgGet.get("G");
					String resultCode = msgGet.get("R");

					// Failure is only an explicit numeric R of 0; a missing R counts as success.
					if(resultCode == null || Integer.parseInt(resultCode) != 0){

						boolean result = true;
						try{
							if(!TextUtils.isEmpty(deviceToken))
								mDCPDevice.setDeviceToken(deviceToken);
							if (null != deviceCode) {
								if (deviceCode.length() >= 8) {
									String regexStr = deviceCode.substring(0, 8).trim(); // first 8 characters, whitespace removed
									mDCPDevice.setApiSite(Utils.getDeviceApiSite(deviceCode));
									if (regexStr.matches("^\\d+$")) {
										mDCPDevice.setDeviceNumber(regexStr);
									}
								}
							}

							try{
								toBeRegisterFlag = Integer.parseInt(flag);
							}catch (Exception e){
								e.printStackTrace();
								L.e(TAG,"AccessMydlinkInfoHandler", " parse register flag exception!! ");
								toBeRegisterFlag = 0;
							}

							// Only a flag of exactly 1 marks the device registered; any other
							// number, or a parse failure, marks it unregistered.
							if(toBeRegisterFlag == 1 ){
								mDCPDevice.setRegistered(true);
							}else{
								mDCPDevice.setRegistered(false);
							}

						}catch (Exception e){
							e.printStackTrace();
							L.e(TAG,"SetRegisterFlagHandler", e.getMessage());
							result = false;
						}
						if(listener != null){
							if(result)
								listener.onSetRegisterFlagSuccess();
							else
								listener.onSetRegisterFlagFail();
						}

					}else{
						// Reached when R is 0; this branch calls the listener without the null
						// check the success path has.
						listener.onSetRegisterFlagFail();
					}
					break;
				case 0:
					if(listener != null){
						listener.onSetRegisterFlagTimeout();
					}
					break;
			}
		}
	};

	/**
	 * Access mydlink information handler
	 */
	private class AccessMydlinkInfoHandler extends Handler{
		private OnAccessMydlinkInfoListener listener;

		public void setListener(OnAccessMydlinkInfoListener listener){
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			int toBeRegisterFlag = 0;
			switch (msg.what) {
				case 2:
					DCPMessage message = (DCPMessage)msg.obj;

					String deviceToken = message.get("Y");
					String passwordString = message.get("P");
					String deviceCode = message.get("U");
					String flag = message.get("G");
					String resultCode = message.get("R");

					// An explicit R of 0 ends handling at once, so the device's fields stay as
					// they were.
					if(resultCode != null && Integer.parseInt(resultCode) == 0){
						listener.onAccessMydlinkInfoError();
						return;
					}

					// register flag
					try{
						// A missing G makes parseInt throw; the exception is logged, and the value
						// stays 0, so the device is marked unregistered.
						toBeRegisterFlag = Integer.parseInt(flag);
					}catch (Exception e){
						e.printStackTrace();
						L.e(TAG,"AccessMydlinkInfoHandler", " parse register flag exception!! ");
						toBeRegisterFlag = 0;
					}

					if(flag!=null && toBeRegisterFlag==1){
						mDCPDevice.setRegistered(true);
					}else{
						mDCPDevice.setRegistered(false);
					}

					// When P is present, an empty Y falls back to the password as the token;
					// without P the token is set to Y as it is, possibly null.
					if (passwordString != null) {
						if (!TextUtils.isEmpty(deviceToken)) {
							mDCPDevice.setDeviceToken(deviceToken);
						}else {
							mDCPDevice.setDeviceToken(mDCPDevice.getPassword());
						}
					} else {
						mDCPDevice.setDeviceToken(deviceToken);
					}

					// This can override the token just set: a non-empty Y is set again, and for
					// pre-2.0 devices an empty Y ends with the password as the token, whatever P
					// was. It also fills in the device number and API site.
					setDeviceBindingInfo(deviceCode, deviceToken);

					listener.onAccessMydlinkInfoFinish();
					break;
				case 0:
					listener.onAccessMydlinkInfoTimeout();
					break;
			}
		}

	}
}
