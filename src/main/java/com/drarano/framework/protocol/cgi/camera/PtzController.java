/*
 * Sends pan/tilt/zoom camera commands and queries over CGI and caches the camera's reported state
 * in a shared PtzInfo that callers supply through setPtzInfo. Each public operation starts its own
 * thread, builds a request path, runs it with performHttpAction, and reports success or failure to
 * a one-method listener on that worker thread, not the caller's. Move, preset-list, position and
 * span operations read or write mPtzInfo, so setPtzInfo must run before them; otherwise mPtzInfo
 * is null and the call fails. The preset store, delete and modify operations only report the
 * outcome and leave the cached preset list unchanged.
 */
package com.drarano.framework.protocol.cgi.camera;

import android.text.TextUtils;

import com.drarano.framework.protocol.entity.PtzInfo;
import com.drarano.framework.protocol.entity.PtzPreset;

import java.util.List;
import java.util.Map;

public class PtzController extends CameraBaseController {
	private static final String PTZ_HOME_URI = "/config/ptz_home.cgi?act=get";
	private static final String PTZ_PRESET_ADD_URI = "/config/ptz_preset.cgi?act=add&name=";
	private static final String PTZ_PRESET_MODIFY_URI = "/config/ptz_preset.cgi?act=modify&name=";
	private static final String PTZ_PRESET_DEL_URI = "/config/ptz_preset.cgi?act=del&name=";
	private static final String PTZ_TO_POSITION_URI = "/config/ptz_move.cgi?p=%1$d&t=%2$d";
	private static final String PTZ_TO_HOME_URI = "/config/ptz_home.cgi?act=go";
	private static final String PTZ_PRESET_LIST_URI = "/config/ptz_preset_list.cgi";
	private static final String PTZ_POSITION_URI = "/config/ptz_pos.cgi";
	private static final String PTZ_INFO_URI = "/config/ptz_info.cgi";
	/**
	 * These two flags are the boolean passed to every boolean-style listener callback, so true
	 * always means the request and any parsing finished without an exception.
	 */
	public static final boolean PTZ_ACTION_SUCCESS = true;
	public static final boolean PTZ_ACTION_FAIL = false;

	public enum PTZAction{
		UPLEFT,UP,UPRIGHT,
		LEFT,HOME,RIGHT,
		DOWNLEFT,DOWN,DOWNRIGHT
	};
	/**
	 * Shared cache of pan, tilt, span limits and presets, filled by the init methods and updated
	 * by changePtzPosition; it is read and written from worker threads.
	 */
	private PtzInfo mPtzInfo;

	private static PtzController mInstance;

	public void setPtzInfo(PtzInfo mPtzInfo){
		this.mPtzInfo = mPtzInfo;
	}

	private PtzController(){
		TAG = "PtzController";
	}

	/**
	 * According to the given PTZAction, move to there by calling CGI commands.
	 *
	 * @param action
	 */
	public void performCameraPTZAction(final PTZAction action,final OnPTZMoveListener mListener) {
		new Thread() {
			@Override
			public void run() {
				String uri = null;
				// Each direction becomes a relative move of 10 units per axis, with positive posY
				// for up and positive posX for right; UPRIGHT, for example, sends posX=10&posY=10,
				// while HOME goes to the stored home position instead.
				switch (action) {
					case UPLEFT:
						uri = "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=10";
						break;
					case UP:
						uri = "/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=10";
						break;
					case UPRIGHT:
						uri = "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=10";
						break;
					case LEFT:
						uri = "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=0";
						break;
					case HOME:
						uri = PTZ_TO_HOME_URI;
						break;
					case RIGHT:
						uri = "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=0";
						break;
					case DOWNLEFT:
						uri = "/cgi/ptdc.cgi?command=set_relative_pos&posX=-10&posY=-10";
						break;
					case DOWN:
						uri = "/cgi/ptdc.cgi?command=set_relative_pos&posX=0&posY=-10";
						break;
					case DOWNRIGHT:
						uri = "/cgi/ptdc.cgi?command=set_relative_pos&posX=10&posY=-10";
						break;
					default:
						break;
				}

				try {
					performHttpAction(uri);
					// The listener runs only after performHttpAction returns without throwing; any
					// exception from the request or from the listener itself is reported as a
					// failure.
					mListener.onPTZMove(PTZ_ACTION_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					mListener.onPTZMove(PTZ_ACTION_FAIL);
					LogError("performCameraPTZAction", e);
				}
			}

		}.start();
	}


	/******** getInstance ********/
	public static PtzController getInstance() {
		// The instance is created lazily on first use and then reused, so every caller shares one
		// mPtzInfo.
		if (mInstance == null) {
			mInstance = new PtzController();
		}
		return mInstance;
	}


	public void changePtzPosition(final int pan, final int tilt, final OnPTZMoveListener mListener) {
		// If the cached pan and tilt already match the target, no request is sent and the listener
		// gets true at once on the calling thread rather than on a worker thread.
		if(mPtzInfo.getPan()== pan && mPtzInfo.getTilt()== tilt){
			mListener.onPTZMove(true);
			return;
		}
		new Thread() {

			@Override
			public void run() {
				// For pan 30 and tilt -5, the format gives "/config/ptz_move.cgi?p=30&t=-5".
				String uri = String.format(PTZ_TO_POSITION_URI, pan, tilt);
				try {
					performHttpAction(uri);
					// The cache is updated only after the move request succeeds, so after a
					// failure it still holds the last known position.
					mPtzInfo.setPan(pan);
					mPtzInfo.setTilt(tilt);
					mListener.onPTZMove(PTZ_ACTION_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					mListener.onPTZMove(PTZ_ACTION_FAIL);
					LogError("changePtzPosition", e);
				}
			}
		}.start();
	}

	public void storePTZPreset(final String name,final OnPTZPresetStoreListener presetListener){
		new Thread(){

			@Override
			public void run() {
				// The preset name is appended to the query exactly as given, with no encoding.
				String uri = PTZ_PRESET_ADD_URI + name;
				try {
					performHttpAction(uri);
					presetListener.onPTZPresetStore(PTZ_ACTION_SUCCESS);
				} catch (Exception e) {
					// Unlike the move methods, these preset calls report a failure without logging
					// the exception.
					presetListener.onPTZPresetStore(PTZ_ACTION_FAIL);
				}
			}

		}.start();
	}

	public void delPTZPreset(final String name,final OnPTZPresetDelListener presetListener){
		new Thread(){

			@Override
			public void run() {
				String uri = PTZ_PRESET_DEL_URI + name;
				try {
					performHttpAction(uri);
					presetListener.onPTZPresetDelListener(PTZ_ACTION_SUCCESS);
				} catch (Exception e) {
					presetListener.onPTZPresetDelListener(PTZ_ACTION_FAIL);
				}
			}
		}.start();
	}

	public void modifyPTZPreset(final String name,final OnPTZPresetModifyListener presetListener){
		new Thread(){
			@Override
			public void run() {
				String uri = PTZ_PRESET_MODIFY_URI + name;
				try {
					performHttpAction(uri);
					presetListener.onPTZPresetModifyListener(PTZ_ACTION_SUCCESS);
				} catch (Exception e) {
					presetListener.onPTZPresetModifyListener(PTZ_ACTION_FAIL);
				}
			}
		}.start();
	}

	public void initPTZPresetList(final OnPTZPresetListener presetListener){
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> list = performHttpAction(PTZ_PRESET_LIST_URI);
					// A null or empty reply counts as a failure and leaves the cached presets
					// untouched, because the clear happens only after this check.
					if(list==null || list.size()==0){
						presetListener.onPTZPreset(PTZ_ACTION_FAIL);
						return;
					}
					String[] presetValue = null;
					String[] locationValue = null;
					PtzPreset preset;
					mPtzInfo.clearPresets();
					for (String presetInfo : list) {
						// Each reply line is expected as "name=pan,tilt"; "Door=120,45" gives a
						// preset named Door with pan 120 and tilt 45.
						presetValue = presetInfo.trim().split("=");
						if (presetValue != null && presetValue.length == 2) {
							// A line whose key contains "presets" is skipped rather than stored as
							// a preset.
							if(presetValue[0].contains("presets")){
								continue;
							}
							preset = new PtzPreset();
							preset.setPresetName(presetValue[0]);
							locationValue = presetValue[1].trim().split(",");
							if(locationValue!=null && locationValue.length ==2){
								// A value that is not an integer throws, which jumps to the
								// failure path and leaves the cache holding only the presets
								// parsed before that line.
								preset.setPan(Integer.parseInt(locationValue[0]));
								preset.setTilt(Integer.parseInt(locationValue[1]));
								// The list is cleared before parsing, so calling this again
								// replaces the presets. Lines without exactly two
								// comma-separated values are dropped silently.
								mPtzInfo.getPresets().add(preset);
							}
						}
					}
					presetListener.onPTZPreset(PTZ_ACTION_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					presetListener.onPTZPreset(PTZ_ACTION_FAIL);
					LogError("initPTZPresetList", e);
				}
			}
		}.start();
	}

	public void initPtzPosition(final OnPTZPositionListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> positionInfoList = performHttpAction(PTZ_POSITION_URI);
					// The reply lines are turned into a key/value map; a position needs both the
					// "p" and "t" keys to be present and non-empty.
					Map<String, String> map = listToMap(positionInfoList);
					if (map == null || map.size() == 0) {
						listener.onPTZPosition(PTZ_ACTION_FAIL);
						return;
					}
					String panValue = map.get("p");
					String tiltValue = map.get("t");
					if(TextUtils.isEmpty(panValue) || TextUtils.isEmpty(tiltValue)){
						listener.onPTZPosition(PTZ_ACTION_FAIL);
						return;
					}
					// A non-numeric value throws here, before the cache is touched, so the failure
					// path leaves the previous pan and tilt in place.
					int pan = Integer.parseInt(panValue);
					int tilt = Integer.parseInt(tiltValue);
					mPtzInfo.setPan(pan);
					mPtzInfo.setTilt(tilt);
					listener.onPTZPosition(PTZ_ACTION_SUCCESS);
				} catch (Exception e) {
					listener.onPTZPosition(PTZ_ACTION_FAIL);
					e.printStackTrace();
					LogError("initPtzPosition", e);
				}
			}
		}.start();
	}

	public void initPtzSpan(final OnPTZSpanListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> ptzInfoList = performHttpAction(PTZ_INFO_URI);
					Map<String, String> map = listToMap(ptzInfoList);
					if (map == null || map.size() == 0) {
						listener.onPTZSpan(PTZ_ACTION_FAIL);
						return;
					}
					// All four limits must be present and non-empty; if any is missing, none of
					// them is written to the cache.
					String panMax = map.get("pmax");
					String panMin = map.get("pmin");
					String tiltMax = map.get("tmax");
					String tiltMin = map.get("tmin");
					if(TextUtils.isEmpty(panMax) || TextUtils.isEmpty(panMin) || TextUtils.isEmpty(tiltMax) || TextUtils.isEmpty(tiltMin)){
						listener.onPTZSpan(PTZ_ACTION_FAIL);
						return;
					}
					int panMaxValue = Integer.parseInt(panMax);
					int panMinValue = Integer.parseInt(panMin);
					int tiltMaxValue = Integer.parseInt(tiltMax);
					int tiltMinValue = Integer.parseInt(tiltMin);
					// These setters run only after all four values have parsed, so a bad number
					// leaves all previous limits unchanged.
					mPtzInfo.setPanMax(panMaxValue);
					mPtzInfo.setPanMin(panMinValue);
					mPtzInfo.setTiltMax(tiltMaxValue);
					mPtzInfo.setTiltMin(tiltMinValue);
					listener.onPTZSpan(PTZ_ACTION_SUCCESS);
				} catch (Exception e) {
					listener.onPTZSpan(PTZ_ACTION_FAIL);
					e.printStackTrace();
					LogError("initPtzSpan", e);
				}
			}
		}.start();
	}

	/**
	 * Reads the home position and passes it straight to the listener without caching it in
	 * mPtzInfo.
	 */
	public void getHomePosition(final OnPTZHomePositionListener listener){
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> homePositionInfoList = performHttpAction(PTZ_HOME_URI);
					Map<String, String> map = listToMap(homePositionInfoList);
					if (map == null || map.size() == 0) {
						// On an empty reply, a missing key or an exception, this method returns
						// without calling the listener, so callers get no callback for a failure.
						return;
					}
					String panValue = map.get("p");
					String tiltValue = map.get("t");
					if(TextUtils.isEmpty(panValue) || TextUtils.isEmpty(tiltValue)){
						return;
					}
					int pan = Integer.parseInt(panValue);
					int tilt = Integer.parseInt(tiltValue);
					listener.onPTZHomePosition(pan, tilt);
				} catch (Exception e) {
					e.printStackTrace();
					LogError("getHomePosition", e);
				}
			}
		}.start();
	}



	/**************************** Mini interface ****************************/
	public interface OnPTZMoveListener {
		public void onPTZMove(boolean action);
	}

	public interface OnPTZPositionListener {
		public void onPTZPosition(boolean action);
	}

	public interface OnPTZSpanListener {
		public void onPTZSpan(boolean action);
	}

	/**
	 * Called only when both home coordinates were read and parsed, with the raw integers from the
	 * camera's reply.
	 */
	public interface OnPTZHomePositionListener {
		public void onPTZHomePosition(int pan,int tilt);
	}

	public interface OnPTZPresetListener{
		public void onPTZPreset(boolean action);
	}

	public interface OnPTZPresetStoreListener{
		public void onPTZPresetStore(boolean action);
	}

	public interface OnPTZPresetDelListener{
		public void onPTZPresetDelListener(boolean action);
	}

	public interface OnPTZPresetModifyListener{
		public void onPTZPresetModifyListener(boolean action);
	}

}
