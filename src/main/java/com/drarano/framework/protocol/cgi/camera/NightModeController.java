/*
 * Reads and sets a camera's day/night (infrared cut filter) mode over HTTP CGI, translating
 * between the public NIGHT_MODE_* codes and each camera type's wire values. changeNightMode and
 * getNightMode are built on setInfraredCutFilterRemoval and getInfraredCutFilterRemoval. Each of
 * those runs one request on a new thread and passes the response map, or null on failure, to an
 * OnICRListener. The outer methods read the mode key for the camera type from that map and reduce
 * it with parseNightMode, so both report the mode the camera returns rather than the one that was
 * requested.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.entity.CameraType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NightModeController extends CameraBaseController {
    /**
     * These mode codes are the same for every camera type. NIGHT_MODE_OFF means day mode and
     * NIGHT_MODE_ON means forced night mode.
     */
    public static final int NIGHT_MODE_OFF = 2;
    public static final int NIGHT_MODE_ON = 1;
    public static final int NIGHT_MODE_AUTO = 3;
    public static final int NIGHT_MODE_UNKNOW = -1;
    public static final int NIGHT_MODE_NOT_SUPPORT = 10;

    private static final String CMD_ICR = "/config/icr.cgi";
    private static final String ALPHA_CMD_ICR = "/daynight.cgi";

    /**
     * TAG_MODE is the mode key for non-ALPHA cameras and ALPHA_MODE is the mode key for ALPHA
     * cameras. The other tags here are neither read nor written by this class.
     */
    public static final String TAG_MODE = "mode";
    public static final String ALPHA_MODE = "DayNightMode";
    public static final String TAG_LIGHT_THRESHOLD = "light_threshold";
    public static final String TAG_STARTTIME = "starttime";
    public static final String TAG_ENDTIME = "endtime";
    public static final String TAG_LIGHT_THRESHOLD_LIST = "light_threshold_list";

    private static NightModeController mInstance = null;

    private NightModeController() {
        TAG = "NightModeController";
    }

    public static NightModeController getInstance() {
        if (mInstance == null) {
            mInstance = new NightModeController();
        }
        return mInstance;
    }

    public interface OnNightModeListener {
        void onNightMode(int nightMode);
    }

    /**
     * ALPHA cameras take numeric codes (NIGHT_MODE_OFF as "2", NIGHT_MODE_ON as "3",
     * NIGHT_MODE_AUTO as "0"), and other cameras take the words day, night and auto. A mode
     * outside the three constants adds no key, so the request is sent with an empty parameter map.
     * The catch sees only errors raised before the worker thread starts; request failures arrive
     * as a null map and become NIGHT_MODE_UNKNOW.
     */
    public void changeNightMode(final int mode, final OnNightModeListener onNightModeListener) {
        try {
            final Map<String, Object> parameter = new HashMap<String, Object>();
            if (mCameraType == CameraType.ALPHA) {
                switch (mode) {
                    case NIGHT_MODE_OFF:
                        parameter.put(ALPHA_MODE, "2");
                        break;
                    case NIGHT_MODE_ON:
                        parameter.put(ALPHA_MODE, "3");
                        break;
                    case NIGHT_MODE_AUTO:
                        parameter.put(ALPHA_MODE, "0");
                        break;
                }
            } else {
                switch (mode) {
                    case NIGHT_MODE_OFF:
                        parameter.put(TAG_MODE, "day");
                        break;
                    case NIGHT_MODE_ON:
                        parameter.put(TAG_MODE, "night");
                        break;
                    case NIGHT_MODE_AUTO:
                        parameter.put(TAG_MODE, "auto");
                        break;
                }
            }

            setInfraredCutFilterRemoval(parameter, new OnICRListener() {
                @Override
                public void onICRListener(Map<String, String> result) {
                    int nightMode = NIGHT_MODE_UNKNOW;
                    if (result != null) {
                        // TAG_MODE is read first and then replaced by ALPHA_MODE on ALPHA cameras,
                        // so only the key for the current camera type decides the result.
                        String mode = result.get(TAG_MODE);
                        if (mCameraType == CameraType.ALPHA)
                            mode = result.get(ALPHA_MODE);
                        nightMode = parseNightMode(mode);
                    }

                    if (onNightModeListener != null) onNightModeListener.onNightMode(nightMode);
                }
            });
        } catch (Exception ex) {
            if (onNightModeListener != null) onNightModeListener.onNightMode(NIGHT_MODE_UNKNOW);
            ex.printStackTrace();
            LogError("changeNightMode", ex);
        }
    }

    /**
     * Applies the same parsing as changeNightMode, but to a read sent with no parameters.
     */
    public void getNightMode(final OnNightModeListener onNightModeListener) {
        try {
            getInfraredCutFilterRemoval(new OnICRListener() {

                @Override
                public void onICRListener(Map<String, String> result) {
                    int nightMode = NIGHT_MODE_UNKNOW;
                    if (result != null) {
                        String mode = result.get(TAG_MODE);
                        if (mCameraType == CameraType.ALPHA)
                            mode = result.get(ALPHA_MODE);
                        nightMode = parseNightMode(mode);
                    }

                    if (onNightModeListener != null) onNightModeListener.onNightMode(nightMode);
                }

            });
        } catch (Exception ex) {
            if (onNightModeListener != null) onNightModeListener.onNightMode(NIGHT_MODE_UNKNOW);
            ex.printStackTrace();
            LogError("getNightMode", ex);
        }
    }

    /**
     * Accepts both sets of values whatever the camera type. The first block handles day, night and
     * auto, and the second block can override it for off, on and the ALPHA codes. For example, "3"
     * skips the first block and gives NIGHT_MODE_ON, while "day" matches only the first block and
     * gives NIGHT_MODE_OFF. Blank, null or unrecognised values stay NIGHT_MODE_UNKNOW.
     */
    private int parseNightMode(String mode) {
        int nightMode = NIGHT_MODE_UNKNOW;
        if (mode == null || mode.trim().equals("")) return nightMode;

        //TAG_MODE
        if (mode.equals("day")) {
            nightMode = NIGHT_MODE_OFF;
        } else if (mode.equals("night")) {
            nightMode = NIGHT_MODE_ON;
        } else if (mode.equals("auto")) {
            nightMode = NIGHT_MODE_AUTO;
        }

        //ALPHA_MODE
        if (mode.equals("off") || mode.equals("2")) {
            nightMode = NIGHT_MODE_OFF;
        } else if (mode.equals("on") || mode.equals("3")) {
            nightMode = NIGHT_MODE_ON;
        } else if (mode.equals("0")) {
            nightMode = NIGHT_MODE_AUTO;
        }
        return nightMode;
    }

    public interface OnICRListener {
        void onICRListener(Map<String, String> result);
    }

    /**
     * Runs the read on a new thread, so the listener is called on that thread. Any exception
     * results in a null map.
     */
    public void getInfraredCutFilterRemoval(final OnICRListener listener) {
        new Thread() {
            public void run() {
                try {
                    String CMD = CMD_ICR;
                    if (mCameraType == CameraType.ALPHA) {
                        CMD = ALPHA_CMD_ICR;
                    }

                    List<String> listResult = performHttpAction(CMD);
                    final Map<String, String> map = listToMap(listResult);
                    if (listener != null) listener.onICRListener(map);
                } catch (Exception ex) {
                    if (listener != null) listener.onICRListener(null);
                    ex.printStackTrace();
                    LogError("getInfraredCutFilterRemoval", ex);
                }
            }
        }.start();
    }

    /**
     * No checkResult call is made here. The parsed response map is passed on as it is, and only an
     * exception replaces it with null. As in setMotionDetection, the ConfigReboot output for the
     * parameters is appended to the URL.
     */
    public void setInfraredCutFilterRemoval(final Map<String, Object> parameter, final OnICRListener listener) {
        new Thread() {
            public void run() {
                try {
                    String CMD = CMD_ICR;
                    if (mCameraType == CameraType.ALPHA) {
                        CMD = ALPHA_CMD_ICR;
                    }
                    CMD = makeURL(CMD, parameter) + ConfigReboot(parameter);
                    List<String> listResult = performHttpAction(CMD);
                    final Map<String, String> map = listToMap(listResult);

                    if (listener != null) listener.onICRListener(map);
                } catch (Exception ex) {
                    if (listener != null) listener.onICRListener(null);
                    ex.printStackTrace();
                    LogError("setInfraredCutFilterRemoval", ex);
                }
            }
        }.start();
    }
}
