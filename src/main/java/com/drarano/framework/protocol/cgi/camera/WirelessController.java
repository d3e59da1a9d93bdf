/*
 * Configures a camera's Wi-Fi over HTTP, using one set of CGI paths and parameter names when
 * mCameraType is ALPHA and another set otherwise. Public methods build a parameter map, turn it
 * into a request string with makeURL followed by ConfigReboot, and run performHttpAction on a new
 * thread. Results are reported to listener callbacks on that worker thread. Responses are turned
 * into a map by listToMap, except the site survey, whose lines are grouped into WirelessInfo
 * records. A singleton created on first use also holds the last network list and the selected
 * network that callers store on it.
 */
package com.drarano.framework.protocol.cgi.camera;

import android.text.TextUtils;
import android.util.Log;

import com.drarano.framework.protocol.entity.CameraType;
import com.drarano.framework.protocol.entity.WirelessInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WirelessController extends CameraBaseController {
	/**
	 * performGetWirelessInternal reports a failure as onGetWirelessFinish(null), while the status
	 * and AP-mode methods call onGetWirelessFail, so callers must handle both.
	 */
	public interface OnGetWirelessListener {
		void onGetWirelessFinish(Map<String, String> wireless);

		void onGetWirelessFail();
	}

	/**
	 * onErrorParams covers two cases: input rejected before any request is sent, and a request
	 * that returned a null or empty line list.
	 */
	public interface OnSetWirelessListener {
		void onSetWirelessFinish();

		void onSetWirelessFail();

		void onErrorParams();
	}

	/**
	 * Receives null when the survey response is empty or the request throws, and a possibly empty
	 * list otherwise.
	 */
	public interface OnGetWirelessListListener {
		void onGetWirelessList(ArrayList<WirelessInfo> wifiList);
	}

	public interface OnSetWirelessResultListener {
		void onSetWirelessResult(boolean ret);
	}

	/**
	 * Each ALPHA_ path replaces its unprefixed peer on ALPHA cameras; ALPHA also reuses
	 * ALPHA_CMD_WIRELESS for AP-mode reads and writes.
	 */
	private static final String CMD_WIRELESS = "/config/wireless.cgi";
	public static final String ALPHA_CMD_WIRELESS = "/wireless.cgi";
	private static final String CMD_WIRELESS_AP = "/config/wireless_ap.cgi";
	private static final String CMD_IWIRELESS = "/common/wlan_sta_status.cgi";
	public static final String ALPHA_CMD_IWIRELESS = "/iwireless.cgi";
	private static final String CMD_WIRELESS_SURVERY = "/config/wlansurvey.cgi";
	public static final String ALPHA_CMD_WIRELESS_SURVERY = "/sitesurvey.cgi";

	/**
	 * Request and response parameter names for non-ALPHA cameras.
	 */
	public static final String TAG_ENCRYPTION = "encryption";
	public static final String TAG_ESSID = "essid";
	public static final String TAG_PASSPHRASE = "passphrase";
	public static final String TAG_AUTH = "auth";
	public static final String TAG_KEY = "key";
	public static final String TAG_ENABLE = "enable";
	public static final String TAG_KEYLENGTH = "keylength";
	public static final String TAG_SECURITY = "security";
	public static final String TAG_FORMAT = "format";
	public static final String TAG_KEY1 = "key1";
	public static final String TAG_ACTIVEKEY = "activekey";

	/**
	 * Compared against survey "mode" values on non-ALPHA cameras; a match is stored as mode "0"
	 * and anything else as "1".
	 */
	public static final String TAG_MODE = "Adhoc";
	public static final String TAG_ASSOCIATED = "associated";
	public static final String TAG_WCHANNEL = "Wchannel";

	/**
	 * ALPHA names are used both when building requests and when reading status replies
	 * (WirelessLink, SSID, APEnable).
	 */
	public static final String ALPHA_SSID = "SSID";
	public static final String ALPHA_WEPENCRYPTION = "WEPEncryption";
	public static final String ALPHA_PRESHAREDKEY = "PreSharedKey";
	public static final String ALPHA_TXKEY = "TxKey";
	public static final String ALPHA_KEY1 = "Key1";
	public static final String ALPHA_WEPKEYFORMAT = "WEPKeyFormat";
	public static final String ALPHA_WIRELESSDISABLE = "WirelessDisable";
	public static final String ALPHA_WIRELESSLINK = "WirelessLink";
	public static final String ALPHA_APENABLE = "APEnable";
	/**
	 * Kept only for callers through the setters and getters; none of the request methods read or
	 * fill it.
	 */
	private ArrayList<WirelessInfo> wifiList;
	private WirelessInfo wifiInfo;
	/**
	 * Codes returned by getKeyStatus; parseWirelessList ignores a line only when its code is
	 * KEY_UNKNOWN (zero).
	 */
	private static final int KEY_UNKNOWN = 0;
	private static final int KEY_SSID = 1;
	private static final int KEY_SIGNAL = 2;
	private static final int KEY_MODE = 3;
	private static final int KEY_ENCRYPTION = 4;
	private static final int KEY_MODE_NIPCA = 5;
	private static final int KEY_ENCRYPTION_NIPCA = 6;
	private static final int KEY_AUTH_NIPCA = 7;

	private static WirelessController mInstance = null;

	private WirelessController() {
		TAG = WirelessController.class.getSimpleName();
		wifiList = new ArrayList<WirelessInfo>();
	}

	public static WirelessController getInstance() {
		if (mInstance == null) {
			mInstance = new WirelessController();
		}
		return mInstance;
	}

	public void setCurrentWifiList(ArrayList<WirelessInfo> list) {
		wifiList = list;
	}

	public ArrayList<WirelessInfo> getCurrentWifiList() {
		return wifiList;
	}

	public void setCurrentWifi(WirelessInfo info) {
		wifiInfo = info;
	}

	public WirelessInfo getCurrentWifi() {
		return wifiInfo;
	}

	/**
	 * On ALPHA, getEncryption must hold a decimal index, since Integer.parseInt throws on anything
	 * else before any thread starts. Example: index 1 with a 13-character password gives "3", sent
	 * as Key1 with TxKey "1". Index 3 gives "4", and the password goes out as PreSharedKey.
	 */
	public void setDeviceWireless(final WirelessInfo info,
			final OnSetWirelessListener onsetListener) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (mCameraType == CameraType.ALPHA) {
			int encodingIndex = Integer.parseInt(info.getEncryption());
			String enc = getALPHAEncryption(encodingIndex, info.getPassword());
			// getALPHAEncryption returns "" for unsupported index and length pairs, so no request
			// is sent for them.
			if (TextUtils.isEmpty(enc)) {
				onsetListener.onErrorParams();
				return;
			} else {
				map.put(ALPHA_WIRELESSDISABLE, "0");
				map.put(ALPHA_SSID, URLEncoder.encode(info.getSsid()));
				map.put(ALPHA_WEPENCRYPTION, enc);
				map.put(ALPHA_WEPKEYFORMAT, "0");
				if (encodingIndex == 1) {
					map.put(ALPHA_KEY1, URLEncoder.encode(info.getPassword()));
					map.put(ALPHA_TXKEY, "1");
				} else {
					map.put(ALPHA_PRESHAREDKEY,
							URLEncoder.encode(info.getPassword()));
				}
			}
		} else {
			// Non-ALPHA cameras take the encryption as text; both "none" and the literal string
			// "null" mean an open network.
			String enc = info.getEncryption_nipca();
			map.put(TAG_ENABLE, "on");
			map.put(TAG_ESSID, URLEncoder.encode(info.getSsid()));
			if (enc.equals("none") || enc.equals("null")) {
				map.put(TAG_AUTH, "open");
				map.put(TAG_ENCRYPTION, "none");
			} else if (enc.equals("WEP")) {
				String length = "";
				// Key length comes from the hex key length: 10 characters gives "64", 26 gives
				// "128", and any other length sends an empty keylength.
				if (info.getPassword().length() == 10) {
					length = "64";
				} else if (info.getPassword().length() == 26) {
					length = "128";
				}
				String auth = info.getAuth();
				// A missing auth value falls back to "open" for WEP only; TKIP and AES pass
				// getAuth through unchanged.
				if (auth == null || auth.length() == 0)
					auth = "open";
				map.put(TAG_AUTH, auth);
				map.put(TAG_ENCRYPTION, "WEP");
				map.put(TAG_FORMAT, "hex");
				map.put(TAG_KEYLENGTH, length);
				map.put(TAG_ACTIVEKEY, "1");
				map.put(TAG_KEY1, URLEncoder.encode(info.getPassword()));
			} else if (enc.equals("TKIP") || enc.equals("AES")) {
				map.put(TAG_AUTH, info.getAuth());
				map.put(TAG_ENCRYPTION, enc);
				map.put(TAG_PASSPHRASE, URLEncoder.encode(info.getPassword()));
			} else {
				onsetListener.onErrorParams();
				return;
			}
		}
		setDeviceWirelesswithMap(map, onsetListener);
	}

	/*
	 * 设置wifi打开关闭
	 */
	public void setDeviceWirelessDisable(boolean isopen,
			final OnSetWirelessListener onsetListener) {
		// isopen true turns Wi-Fi on; ALPHA expresses this inverted, so true sends WirelessDisable
		// "0".
		Map<String, Object> map = new HashMap<String, Object>();
		if (mCameraType == CameraType.ALPHA) {
			if (isopen) {
				map.put(ALPHA_WIRELESSDISABLE, "0");
			} else {
				map.put(ALPHA_WIRELESSDISABLE, "1");
			}
		} else {
			if (isopen) {
				map.put(TAG_ENABLE, "on");
			} else {
				map.put(TAG_ENABLE, "off");
			}
		}
		setDeviceWirelesswithMap(map, onsetListener);
	}

	/*
	 * 设置wifi 信息
	 */
	public void setDeviceWirelesswithMap(Map<String, Object> map,
			final OnSetWirelessListener onsetListener) {
		String wirelessurl = CMD_WIRELESS;
		StringBuffer sb_url = new StringBuffer();
		String ssid = "";
		// The SSID is read back from whichever key the camera type uses; it stays "" when the map
		// lacks that key.
		if (mCameraType == CameraType.ALPHA) {
			wirelessurl = ALPHA_CMD_WIRELESS;
			Object ob = map.get(ALPHA_SSID);
			if (ob != null) {
				ssid = ob.toString();
			}
		} else {
			Object ob = map.get(TAG_ESSID);
			if (ob != null) {
				ssid = ob.toString();
			}
		}
		// The reboot fragment from ConfigReboot is appended after the query built from the same
		// map.
		sb_url.append(makeURL(wirelessurl, map));
		sb_url.append(ConfigReboot(map));
		performSetWirelessInternal(ssid, sb_url.toString(), onsetListener);
	}

	private void performSetWirelessInternal(final String ssid,
			final String operationString,
			final OnSetWirelessListener setListener) {
		// Every outcome is delivered on this worker thread, so callers must switch threads
		// themselves before touching UI.
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> ret = performHttpAction(operationString);
					if (ret == null || ret.size() <= 0) {
						setListener.onErrorParams();
					} else {
						setListener.onSetWirelessFinish();
					}
				} catch (Exception e) {
					setListener.onSetWirelessFail();
					e.printStackTrace();
					LogError("performSetWirelessInternal", e);
				}
			}
		}.start();
	}

	/**
	 * A plain read: the path is sent without parameters.
	 */
	public void getDeviceWireless(final OnGetWirelessListener onlistener) {
		String wirelessurl = CMD_WIRELESS;
		if (mCameraType == CameraType.ALPHA) {
			wirelessurl = ALPHA_CMD_WIRELESS;
		}
		String operationString = wirelessurl;
		performGetWirelessInternal(operationString, onlistener);
	}

	private void performGetWirelessInternal(final String operationString,
			final OnGetWirelessListener getListener) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> ret = performHttpAction(operationString);
					// The map from listToMap is passed on as is, even when the response had no
					// usable lines.
					Map<String, String> map = listToMap(ret);
					if (getListener != null)
						getListener.onGetWirelessFinish(map);
				} catch (Exception e) {
					if (getListener != null)
						getListener.onGetWirelessFinish(null);
					e.printStackTrace();
					LogError("performGetWirelessInternal", e);
				}
			}
		}.start();
	}

	/**
	 * Asks the camera for a site survey and delivers the parsed networks through the listener.
	 */
	public void getWirelessList(final OnGetWirelessListListener onlistener) {
		String wirelessurl = CMD_WIRELESS_SURVERY;
		if (mCameraType == CameraType.ALPHA) {
			wirelessurl = ALPHA_CMD_WIRELESS_SURVERY;
		}
		String operationString = wirelessurl;
		performGetWirelessListInternal(operationString, onlistener);
	}

	private void performGetWirelessListInternal(final String operationString,
			final OnGetWirelessListListener getListener) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> ret = performHttpAction(operationString);
					Log.i("Cam", "wifi = " + ret);
					ArrayList<WirelessInfo> ssidList = parseWirelessList(ret);
					if (getListener != null)
						getListener.onGetWirelessList(ssidList);
				} catch (Exception e) {
					if (getListener != null)
						getListener.onGetWirelessList(null);
					e.printStackTrace();
					LogError("performGetWirelessListInternal", e);
				}
			}
		}.start();
	}

	/**
	 * Matching ignores case. "mode" and "encryption" map to different codes per camera type, while
	 * "auth" always maps to KEY_AUTH_NIPCA.
	 */
	private int getKeyStatus(String key) {
		int status = KEY_UNKNOWN;
		String tmp = key.toLowerCase();
		if (tmp.equals("ssid")) {
			status = KEY_SSID;
		} else if (tmp.equals("signal")) {
			status = KEY_SIGNAL;
		} else if (tmp.equals("mode")) {
			if (mCameraType == CameraType.ALPHA) {
				status = KEY_MODE;
			} else {
				status = KEY_MODE_NIPCA;
			}
		} else if (tmp.equals("encryption")) {
			if (mCameraType == CameraType.ALPHA) {
				status = KEY_ENCRYPTION;
			} else {
				status = KEY_ENCRYPTION_NIPCA;
			}
		} else if (tmp.equals("auth")) {
			status = KEY_AUTH_NIPCA;
		}
		return status;
	}

	/**
	 * A record is kept only with a non-empty SSID and mode, plus encryption on ALPHA, or
	 * encryption and auth otherwise.
	 */
	private boolean checkWirelessInfo(WirelessInfo info) {
		if (info == null)
			return false;
		String ssid = info.getSsid();
		if (ssid == null || ssid.length() == 0)
			return false;
		String mode = info.getMode();
		if (mode == null || mode.length() == 0)
			return false;
		if (mCameraType == CameraType.ALPHA) {
			String enc = info.getEncryption();
			if (enc == null || enc.length() == 0)
				return false;
		} else {
			String enc = info.getEncryption_nipca();
			if (enc == null || enc.length() == 0)
				return false;
			String auth = info.getAuth();
			if (auth == null || auth.length() == 0)
				return false;
		}

		return true;
	}

	/**
	 * Each "ssid" line closes the previous record, kept only if checkWirelessInfo passes, and
	 * starts a new one. Fields seen before the first ssid line hit a null info. The resulting
	 * exception is swallowed, so those lines are dropped. Example on non-ALPHA: "ssid=My=Net",
	 * "mode=Adhoc", "encryption=AES", "auth=WPA2" yields SSID "My=Net" and mode "0".
	 */
	private ArrayList<WirelessInfo> parseWirelessList(List<String> list) {
		if (list == null || list.size() == 0)
			return null;
		ArrayList<WirelessInfo> result = new ArrayList<WirelessInfo>();
		WirelessInfo info = null;
		int status = 0;
		for (int i = 0; i < list.size(); i++) {
			try {
				String[] token = list.get(i).split("=");
				// split drops trailing empty strings, so a line like "key=" has one token and is
				// skipped along with lines lacking "=".
				if (token.length < 2)
					continue;
				String key = token[0];
				String value = token[1];
				if (key.equals("ssid")) {
					// split keeps only the text up to the next "="; removing the "ssid=" prefix
					// recovers SSIDs that contain "=".
					value = list.get(i).replace(key + "=", "");
				}

				status = getKeyStatus(key);
				if (status > 0) {
					if (status == KEY_SSID) {
						if (checkWirelessInfo(info))
							result.add(info);
						info = new WirelessInfo();
					}
					switch (status) {
					case KEY_SSID:
						info.setSsid(value);
						break;
					case KEY_SIGNAL:
						// A non-numeric signal throws inside the try, so only that line is lost
						// and the record keeps its other fields.
						info.setSignal(Integer.parseInt(value));
						break;
					case KEY_MODE:
						info.setMode(value);
						break;
					case KEY_ENCRYPTION:
						info.setEncryption(value);
						break;
					case KEY_MODE_NIPCA:
						if (value.equals(TAG_MODE))
							info.setMode("0");
						else
							info.setMode("1");
						break;
					case KEY_ENCRYPTION_NIPCA:
						info.setEncryption_nipca(value);
						break;
					case KEY_AUTH_NIPCA:
						info.setAuth(value);
						break;
					}
				}
			} catch (Exception e) {
			}
		}
		// The last record has no following ssid line, so it is checked and added here.
		if (checkWirelessInfo(info))
			result.add(info);
		return result;
	}

	/**
	 * Reads the station connection status; any exception is reported through onGetWirelessFail.
	 */
	public void GetWirelessSTAStatus(final OnGetWirelessListener taskListener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String operationString = CMD_IWIRELESS;
					if (mCameraType == CameraType.ALPHA) {
						operationString = ALPHA_CMD_IWIRELESS;
					}
					List<String> ret = performHttpAction(operationString);
					Map<String, String> map = listToMap(ret);

					if (taskListener != null)
						taskListener.onGetWirelessFinish(map);
				} catch (Exception e) {
					if (taskListener != null)
						taskListener.onGetWirelessFail();
					e.printStackTrace();
					LogError("GetWirelessSTAStatus", e);
				}
			}
		}.start();
	}

	/**
	 * @param ssid
	 *            设定的无线
	 * @param listener
	 *            回调
	 */
	public void getSetWirelessResult(final String ssid,
			final OnSetWirelessResultListener listener) {
		// Chains a status read after a set call so the caller gets one boolean.
		GetWirelessSTAStatus(new OnGetWirelessListener() {

			@Override
			public void onGetWirelessFinish(Map<String, String> wireless) {
				if (listener != null)
					listener.onSetWirelessResult(parseSetWirelessResult(ssid,
							wireless));
			}

			@Override
			public void onGetWirelessFail() {
				if (listener != null)
					listener.onSetWirelessResult(false);
			}
		});
	}

	/**
	 * 检查设置结果
	 * 
	 * @param ssid
	 *            wifi的名字
	 * @param map
	 *            wifi的信息
	 */
	private boolean parseSetWirelessResult(String ssid,
			Map<String, String> map) {
		// On ALPHA the link must be "Yes" and the reported SSID must start with the requested one,
		// so "HomeNet" passes for "Home". Non-ALPHA checks only that enable is "on" and never
		// compares the SSID.
		if (map == null || map.size() == 0) {
			return false;
		}
		if (mCameraType == CameraType.ALPHA) {
			String status = map.get(ALPHA_WIRELESSLINK);
			if (!"Yes".equals(status)) {
				return false;
			}
			status = map.get(ALPHA_SSID);
			if (TextUtils.isEmpty(status) || !status.startsWith(ssid)) {
				return false;
			}
		} else {
			String status = map.get(TAG_ENABLE);
			if (!"on".equals(status)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 获取AP模式的设置
	 * 
	 * @param onlistener
	 */
	public void getAPModeSetting(final OnGetWirelessListener onlistener) {
		// Sends a read of the AP-mode settings and delivers the parsed reply through the listener.
		new Thread() {
			@Override
			public void run() {
				try {
					String operationString = CMD_WIRELESS_AP;
					if (mCameraType == CameraType.ALPHA) {
						operationString = ALPHA_CMD_WIRELESS;
					}
					List<String> ret = performHttpAction(operationString);
					Map<String, String> map = listToMap(ret);

					if (onlistener != null)
						onlistener.onGetWirelessFinish(map);
				} catch (Exception e) {
					if (onlistener != null)
						onlistener.onGetWirelessFail();
					e.printStackTrace();
					LogError("getAPModeSetting", e);
				}
			}
		}.start();
	}

	/**
	 * 设置AP模式
	 * 
	 * @param settings
	 * @param onlistener
	 */
	public void setAPModeSetting(final Map<String, Object> settings,
			final OnGetWirelessListener onlistener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Sends the caller's settings and delivers the parsed reply through
					// onGetWirelessFinish, leaving its meaning to the caller.
					String operationString = CMD_WIRELESS_AP;
					if (mCameraType == CameraType.ALPHA) {
						operationString = ALPHA_CMD_WIRELESS;
					}

					StringBuffer sb = new StringBuffer();
					sb.append(makeURL(operationString, settings));
					sb.append(ConfigReboot(settings));
					operationString = sb.toString();

					List<String> ret = performHttpAction(operationString);
					Map<String, String> map = listToMap(ret);

					if (onlistener != null)
						onlistener.onGetWirelessFinish(map);
				} catch (Exception e) {
					if (onlistener != null)
						onlistener.onGetWirelessFail();
					e.printStackTrace();
					LogError("setAPModeSetting", e);
				}
			}
		}.start();
	}

	/**
	 * Receives true only when the camera's reply echoes AP mode as off.
	 */
	public interface OnCloseAPModeListener {
		void onCloseAPModeResult(boolean b);
	}

	/**
	 * 关闭AP模式
	 */
	public void closeAPMode(final OnCloseAPModeListener listener) {
		// On ALPHA, WirelessDisable "0" goes with APEnable "0", so the wireless interface stays
		// enabled while AP mode is switched off.
		Map<String, Object> map = new HashMap<String, Object>();
		if (mCameraType == CameraType.ALPHA) {
			map.put(ALPHA_WIRELESSDISABLE, "0");
			map.put(ALPHA_APENABLE, "0");
		} else {
			map.put(TAG_ENABLE, "off");
		}
		setAPModeSetting(map, new OnGetWirelessListener() {

			@Override
			public void onGetWirelessFinish(Map<String, String> map) {
				if (listener != null) {
					// Success is judged from the values echoed in the reply map, not from the
					// request merely completing.
					boolean result = parseCloseAPModeResult(map);
					if (result) {
						listener.onCloseAPModeResult(true);
					} else {
						listener.onCloseAPModeResult(false);
					}
				}
			}

			@Override
			public void onGetWirelessFail() {
				if (listener != null) {
					listener.onCloseAPModeResult(false);
				}
			}
		});
	}

	// 检查关闭AP模式
	protected boolean parseCloseAPModeResult(Map<String, String> map) {
		// Returns true only for APEnable "0" on ALPHA or enable "off" otherwise; a missing key
		// counts as failure.
		if (map == null) {
			return false;
		}
		if (mCameraType == CameraType.ALPHA) {
			String key = map.get(ALPHA_APENABLE);
			if ("0".equals(key)) {
				return true;
			}
		} else {
			String key = map.get(TAG_ENABLE);
			if ("off".equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps an encryption index to the ALPHA WEPEncryption code: 0 always gives "0". 1 gives "2"
	 * for a 5-character key and "3" for a 13-character key. 3, 6, 7 and 8 give "4". A null
	 * password, index 2 and every other case give "", which the caller treats as invalid.
	 */
	private String getALPHAEncryption(int encodingIndex, String password) {
		String auth = "";
		if (password == null)
			return auth;
		switch (encodingIndex) {
		case 0:
			auth = "0";
			break;
		case 1:
			if (password.length() == 5)
				auth = "2";
			else if (password.length() == 13)
				auth = "3";
			break;
		case 2:
			break;
		case 3:
		case 8:
		case 7:
		case 6:
			auth = "4";
			break;
		}
		return auth;
	}
}
