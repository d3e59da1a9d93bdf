/*
 * Reads and switches a camera's wireless extender mode through one CGI path, each request on a new
 * thread. getExtenderMode hands over the raw parsed reply. getNewExtenderMode and setExtenderMode
 * both decode the reply into a mode code and an SSID, using the same rules. Listeners are called
 * on the worker thread and must not be null.
 */
package com.drarano.framework.protocol.cgi.camera;

import java.util.Map;

//==============================================
public class ExtenderModeController extends CameraBaseController {
	private static ExtenderModeController mInstance;
	private static final String GET_EXTENDER_MODE_INFO = "/wireless.cgi";
	/**
	 * Both switch requests send ConfigReboot=no alongside the new WirelessMode value of 1 or 0.
	 */
	private static final String SET_EXTENDER_MODE_ON   = "/wireless.cgi?WirelessMode=1&ConfigReboot=no";
	private static final String SET_EXTENDER_MODE_OFF  = "/wireless.cgi?WirelessMode=0&ConfigReboot=no";

	/**
	 * Mode codes passed to OnNewExtenderModeListener; NO_MODE means the reply was empty or the
	 * request failed.
	 */
	public static final int WIRELESS_DISABLED = 1;
	public static final int CLIENT_MODE = 2;
	public static final int REPEATER_MODE = 3;
	public static final int NO_MODE = 4;

	private ExtenderModeController() {
		TAG = "ExtenderModeController";
	}

	public static ExtenderModeController getInstance() {
		if( mInstance == null )
			mInstance = new ExtenderModeController();

		return mInstance;
	}

	/**
	 * Switches the mode, then decodes the camera's reply to the switch request, not a separate
	 * read, into a mode code and an SSID.
	 */
	public void setExtenderMode( final boolean nMode, final OnNewExtenderModeListener onNewExtenderModeListener ) {
		new Thread() {
			private Map<String, String> ret;

			public void run() {
				String mode;
				if( nMode )
					mode = SET_EXTENDER_MODE_ON;
				else
					mode = SET_EXTENDER_MODE_OFF;

				try {
					ret = listToMap(performHttpAction(mode));

					if (ret == null || ret.size() <= 0) {
						onNewExtenderModeListener.onExtenderMode(NO_MODE, null);
					}
					else {
						String ssid = "";
						// SSID falls back to SSID when APSSID is empty or APExtendName is missing
						// or "0". For example, APExtendName "1" with APSSID "HomeExt" gives
						// "HomeExt", while APExtendName "0" gives the SSID value.
						if ("".equals(ret.get("APSSID"))||ret.get("APExtendName")==null||"0".equals(ret.get("APExtendName"))){
							ssid = ret.get("SSID");
						}else{
							ssid = ret.get("APSSID");
						}

						// WirelessDisable "1" gives WIRELESS_DISABLED with an empty SSID.
						// WirelessDisable "0" gives REPEATER_MODE for WirelessMode "1" and
						// CLIENT_MODE for WirelessMode "0".
						if ("1".equals(ret.get("WirelessDisable"))) {
							onNewExtenderModeListener.onExtenderMode(WIRELESS_DISABLED, "");
						} else if ("0".equals(ret.get("WirelessDisable"))) {
							if ("1".equals(ret.get("WirelessMode"))) {
								onNewExtenderModeListener.onExtenderMode(REPEATER_MODE, ssid);
							} else if ("0".equals(ret.get("WirelessMode"))) {
								onNewExtenderModeListener.onExtenderMode(CLIENT_MODE, ssid);
							}
						}
					}
				} catch (Exception e) {
					onNewExtenderModeListener.onExtenderMode(NO_MODE, null);
					e.printStackTrace();
					LogError("setExtenderMode", e);
				}
			}
		}.start();
	}

	/**
	 * Passes the parsed reply on unchanged; an empty reply, a null reply or an exception all give
	 * null.
	 */
	public void getExtenderMode(final OnExtenderModeListener onExtenderModeListener ) {
		new Thread() {
			private Map<String, String> ret;

			public void run() {
				try {
					ret = listToMap(performHttpAction(GET_EXTENDER_MODE_INFO));
					if (ret != null && ret.size() > 0)
						onExtenderModeListener.onExtenderMode(ret);
					else
						onExtenderModeListener.onExtenderMode(null);
				} catch (Exception e) {
					onExtenderModeListener.onExtenderMode(null);
					e.printStackTrace();
					LogError("getExtenderMode", e);
				}
			}
		}.start();
	}

	/**
	 * Uses the same decoding as setExtenderMode, applied to a plain read of the wireless settings.
	 */
	public void getNewExtenderMode( final OnNewExtenderModeListener onNewExtenderModeListener ) {
		new Thread() {
			private Map<String, String> ret;

			public void run() {
				try {
					ret = listToMap(performHttpAction(GET_EXTENDER_MODE_INFO));
					if (ret != null && ret.size() > 0) {

						String ssid = "";
						if ("".equals(ret.get("APSSID"))||ret.get("APExtendName")==null||"0".equals(ret.get("APExtendName"))){
							ssid = ret.get("SSID");
						}else{
							ssid = ret.get("APSSID");
						}

						if ("1".equals(ret.get("WirelessDisable"))) {
							onNewExtenderModeListener.onExtenderMode(WIRELESS_DISABLED, "");
						} else if ("0".equals(ret.get("WirelessDisable"))) {
							if ("1".equals(ret.get("WirelessMode"))) {
								onNewExtenderModeListener.onExtenderMode(REPEATER_MODE, ssid);
							} else if ("0".equals(ret.get("WirelessMode"))) {
								onNewExtenderModeListener.onExtenderMode(CLIENT_MODE, ssid);
							}
						}

					}
					else
						onNewExtenderModeListener.onExtenderMode(NO_MODE, null);
				} catch (Exception e) {
					onNewExtenderModeListener.onExtenderMode(NO_MODE, null);
					e.printStackTrace();
					LogError("getNewExtenderMode", e);
				}
			}
		}.start();
	}

	//==============================================
	public interface OnNewExtenderModeListener {
		void onExtenderMode( int mode, String ssid );
	}
	//==============================================
	public interface OnExtenderModeListener {
		void onExtenderMode( Map<String, String> ret );
	}
}
