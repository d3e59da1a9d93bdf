/*
 * Reads and changes a camera's identity and status data over HTTP CGI requests and hands each
 * parsed key/value reply to a listener. Every public request method except setRename starts its
 * own thread, so listeners are called on that background thread, never on the caller's. The CGI
 * path is chosen from mCameraType, which this class reads but does not set. setRename builds on
 * setCameraInfo and turns its map reply into a single name. chkConnbyInfo repeats the getBaseInfo
 * request until it gets a reply or a time limit passes.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.entity.CameraType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceInfoController extends CameraBaseController{

	/**
	 * The one shared instance, created lazily by getInstance and reused by every caller after
	 * that.
	 */
	private static DeviceInfoController mInstance;
	/**
	 * Used for DCS940L cameras when reading or writing camera info; ALPHA cameras use
	 * ALPHA_CMD_INFO and every other type uses CMD_CAMERA_INFO.
	 */
	private String DCS940L_CMD_INFO="/SetName.cgi";
	private String ALPHA_CMD_INFO="/system.cgi";
	/**
	 * The general info request, used by getBaseInfo and polled repeatedly by chkConnbyInfo.
	 */
	private String CMD_INFO = "/common/info.cgi";
	private String CMD_CAMERA_INFO = "/config/camera_info.cgi";	
	private String CMD_NOTIFY_STREAM = "/config/notify_stream.cgi";

    /**
     * ALPHA cameras take and return the name under this key, while every other type uses
     * INFO_NAME, both in the request and in the reply.
     */
    public static final String CAMERA_NAME = "CameraName";
	//  Data Info
	public static final String INFO_MODEL = "model";
	public static final String INFO_PRODUCT = "product";
	public static final String INFO_VERSION = "version";
	public static final String INFO_HWVERSION = "hw_version";
	public static final String INFO_BRAND = "brand";
	public static final String INFO_BUILD = "build";
	public static final String INFO_MACADDR = "macaddr";
	public static final String INFO_LOCATION = "location";
	public static final String INFO_NAME = "name";
	public static final String INFO_IPADDR = "ipaddr";
	public static final String INFO_NETMASK = "netmask";
	public static final String INFO_GATEWAY = "gateway";
	public static final String INFO_VIDEOOUT = "videoout";
	public static final String INFO_INPUTS = "inputs";
	public static final String INFO_OUTPUTS = "outputs";
	public static final String INFO_LED = "led";
	public static final String INFO_WIRELESS = "wireless";
	public static final String INFO_IR = "ir";
	public static final String INFO_TD = "td";
	public static final String INFO_PIR = "pir";
	public static final String INFO_MIC = "mic";
	public static final String INFO_SPEAKER = "speaker";
	public static final String INFO_FOCUS = "focus";
	public static final String INFO_PTZ = "ptz";
	public static final String INFO_ICR = "icr";
	public static final String INFO_NIPCA = "nipca";
	public static final String INFO_PLAYING_MUSIC = "playing_music";
	public static final String INFO_WHITELIGHTLED = "whitelightled";

	private DeviceInfoController() {
		TAG = "DeviceInfoController";
	}

	/**
	 * The first call creates the instance and every later call returns that same object.
	 */
	public static DeviceInfoController getInstance() {
		if( mInstance == null )
			mInstance = new DeviceInfoController();

		return mInstance;
	}
	/**
	 * The listener may be null; it gets the parsed map on success, or null if the request or the
	 * parse throws.
	 */
	public void getBaseInfo(final OnDeviceInfoListener onDeviceInfoListener){
		new Thread() {
			public void run() {
				try {
					Map<String, String> ret = null;
					ret = listToMap(performHttpAction(CMD_INFO));
					if (onDeviceInfoListener != null)
						onDeviceInfoListener.onDeviceInfoListener(ret);
				} catch (Exception e) {
					if (onDeviceInfoListener != null)
						onDeviceInfoListener.onDeviceInfoListener(null);
					e.printStackTrace();
					LogError("getBaseInfo", e);
				}
			}
		}.start();
	}

	public void getCameraInfo(final OnDeviceInfoListener onDeviceInfoListener){
		new Thread() {
			public void run() {
				try {
					Map<String, String> ret = null;
					String infoCMD =null;
					// This selection is repeated in setCameraInfo, so both methods always talk to
					// the same path for a given camera type.
					if(mCameraType ==CameraType.ALPHA){
					    infoCMD=ALPHA_CMD_INFO;
					}else if(mCameraType ==CameraType.DCS940L){
					    infoCMD=DCS940L_CMD_INFO;
					}else{
						infoCMD=CMD_CAMERA_INFO;
					}
					ret = listToMap(performHttpAction(infoCMD));
					if (onDeviceInfoListener != null)
						onDeviceInfoListener.onDeviceInfoListener(ret);
				} catch (Exception e) {
					if (onDeviceInfoListener != null)
						onDeviceInfoListener.onDeviceInfoListener(null);
					e.printStackTrace();
					LogError("getCameraInfo", e);
				}
			}
		}.start();
	}

	/**
	 * Writes the entries in parameter as a query built by makeURL, with whatever
	 * ConfigReboot(parameter) returns appended, then reports the camera's parsed reply, or null on
	 * any exception.
	 */
	public void setCameraInfo(final Map<String, Object> parameter,
							  final OnDeviceInfoListener onDeviceInfoListener){
		new Thread()
		{
			public void run()
			{
				try
				{
					String infoCMD =null;
					if(mCameraType ==CameraType.ALPHA){
					    infoCMD=ALPHA_CMD_INFO;
					}else if(mCameraType ==CameraType.DCS940L){
					    infoCMD=DCS940L_CMD_INFO;
					}else{
						infoCMD=CMD_CAMERA_INFO;
					}
					String url = makeURL(infoCMD, parameter) + ConfigReboot(parameter);
					Map<String, String> ret = listToMap(performHttpAction(url));
					if( onDeviceInfoListener != null )
						onDeviceInfoListener.onDeviceInfoListener(ret);
				}
				catch(Exception e)
				{
					if( onDeviceInfoListener != null )
						onDeviceInfoListener.onDeviceInfoListener(null);
					e.printStackTrace();
					LogError("setCameraInfo", e);
				}
			}
		}.start();
	}

	/**
	 * Sends the new name through setCameraInfo. Because of that, the request and the onRename
	 * callback both run on a background thread, even though this method does not create a thread
	 * itself.
	 */
	public void setRename(final String nRename, final OnRenameListener onRenameListener)
    {
        try {
            Map<String, Object> parameter = new HashMap<>();
            if(mCameraType == CameraType.ALPHA){
                parameter.put(CAMERA_NAME, nRename);
            }
            else if(mCameraType == CameraType.DCS940L){
                parameter.put(DeviceInfoController.INFO_NAME, nRename);
            }
            else
            {
                parameter.put(DeviceInfoController.INFO_NAME, nRename);
            }
            setCameraInfo(parameter, new OnDeviceInfoListener()
            {
                @Override
                public void onDeviceInfoListener(Map<String, String> _mapRst) {
                    if(onRenameListener != null ){
                        // For DCS940L the requested name is passed back without reading the reply.
                        // For other types the name is read from the reply under the same key that
                        // was sent, and an empty or null reply gives null.
                        if(mCameraType == CameraType.DCS940L)  {
                            onRenameListener.onRename(nRename);
                        }
                        else if( _mapRst != null && _mapRst.size() > 0){
                            String name = "";
                            if(mCameraType == CameraType.ALPHA)  {
                                name = _mapRst.get(CAMERA_NAME);
                            }
                            else
                            {
                                name = _mapRst.get(DeviceInfoController.INFO_NAME);
                            }
                            onRenameListener.onRename(name);
                        }
                        else
                            onRenameListener.onRename(null);
                    }
                }
            });
		}catch (Exception e){
			// This catch only covers building the parameter map and starting the request; failures
			// inside the worker thread arrive as a null map in the callback above instead.
			onRenameListener.onRename(null);
			LogError("setRename", e);
		}
	}

	/**
	 * Goes through performActionBySize with 180 instead of performHttpAction, then parses the
	 * lines into a map in the same way as the other requests.
	 */
	public void getNotificationStream(final OnDeviceInfoListener onDeviceInfoListener) {
		new Thread() {
			public void run() {
				try {
					Map<String, String> ret = null;
					List<String> list = performActionBySize(CMD_NOTIFY_STREAM, 180);
					ret = listToMap(list);
					if (onDeviceInfoListener != null)
						onDeviceInfoListener.onDeviceInfoListener(ret);
				} catch (Exception e) {
					if (onDeviceInfoListener != null)
						onDeviceInfoListener.onDeviceInfoListener(null);
					e.printStackTrace();
					LogError("getNotificationStream", e);
				}
			}
		}.start();
	}

	/**
	 * Polls the info request until it returns a non-null map or wait_sec seconds have passed,
	 * whichever comes first. The listener is called exactly once, with the map or with null.
	 */
	public void chkConnbyInfo(final int wait_sec, final OnDeviceInfoListener onDeviceInfoListener) {
		new Thread() {
			public void run() {
				try {
					Date before = new Date();
					int _timeout = mBaseExInfo.mTimeout;
					do {
						// Only a null result is retried. Any exception ends the loop at once and
						// reports null through the catch below.
						Map<String, String> ret = listToMap(performHttpAction(CMD_INFO));
						if (ret != null) {
							if (onDeviceInfoListener != null)
								onDeviceInfoListener.onDeviceInfoListener(ret);
							break;
						}
						Date cur = new Date();
						// getTime differs in milliseconds, so wait_sec is converted to
						// milliseconds before the comparison.
						if (cur.getTime() - before.getTime() > wait_sec * 1000L) {
							if (onDeviceInfoListener != null)
								onDeviceInfoListener.onDeviceInfoListener(null);
							break;
						}
						// Each attempt is two seconds apart. For example, with wait_sec 5 and
						// quick failing replies, attempts run at about 0, 2, 4 and 6 seconds;
						// after the one at 6 s, more than 5000 ms have passed and null is
						// reported.
						sleep(2000);
					} while (true);
				} catch (Exception e) {
					if (onDeviceInfoListener != null)
						onDeviceInfoListener.onDeviceInfoListener(null);
					LogError("chkConnbyInfo", e);
				}
			}
		}.start();
	}

	//==============================================
	public interface OnRenameListener {
		/**
		 * Called with the name confirmed by the camera, the requested name for DCS940L, or null on
		 * failure.
		 */
		void onRename(String nick);
	}
	//==============================================
	public interface OnDeviceInfoListener {
		/**
		 * Called with the parsed key/value reply, or with null when the request failed.
		 */
		void onDeviceInfoListener(Map<String, String> info);
	}
}
