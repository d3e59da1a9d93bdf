/*
 * Reads and writes a network camera's motion detection settings over HTTP CGI. The endpoint path
 * and parameter names are chosen by mCameraType, so ALPHA cameras use a different set of keys and
 * values from other cameras. Every request runs on a new background thread, and its listener is
 * called on that thread. setMotionDetection(boolean, ...) builds the parameter map and either
 * sends it at once or, when no mask is given, first reads the current settings through
 * getMotionDetection to fill in a mask. In both cases the map is sent through
 * setMotionDetectionSwitch, and parseMotionDetection reduces the camera's response map to MD_ON,
 * MD_OFF or MD_UNKNOW.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.entity.CameraType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MotionDetectionController extends CameraBaseController {
    /**
     * These are the states passed to OnMotionDetectionSwitchListener. MD_UNKNOW covers a failed
     * request, a null response map, or an enable value that matches none of the accepted
     * spellings.
     */
    public static final int MD_OFF = 0;
    public static final int MD_ON = 1;
    public static final int MD_UNKNOW = -1;

    private static final String CMD_MOTION = "/config/motion.cgi";
    private static final String ALPHA_CMD_MOTION = "/motion.cgi";

    /**
     * Non-ALPHA cameras are sent yes/no for the enable flag and ALPHA cameras are sent 1/0, but
     * parseMotionDetection accepts either pair for both camera types.
     */
    public static String VALUE_YES = "yes";
    public static String VALUE_NO = "no";

    public static String VALUE_ENABLE = "1";
    public static String VALUE_DISABLE = "0";
    public static String TAG_ENABLE = "enable";
    public static String TAG_SENSITIVITY = "sensitivity";
    public static String TAG_PIR = "pir";
    public static String TAG_PIR_SENSITIVITY = "pir_sensitivity";
    public static String TAG_MBMASK = "mbmask";

    public static String ALPHA_MOTIONETECTIONENABLE = "MotionDetectionEnable";
    public static String ALPHA_MOTIONDETECTIONSENSITIVITY = "MotionDetectionSensitivity";
    public static String ALPHA_MOTIONDETECTIONBLOCKSET = "MotionDetectionBlockSet";

    private static MotionDetectionController mInstance = null;

    private MotionDetectionController() {
        TAG = "MotionDetectionController";
    }

    /**
     * Creates the one shared instance on the first call and returns that same instance on every
     * later call.
     */
    public static MotionDetectionController getInstance() {
        if (mInstance == null) {
            mInstance = new MotionDetectionController();
        }
        return mInstance;
    }

    public interface OnMotionDetectionListener {
        void onMotionDetection(Map<String, String> motionDetection);
    }

    public interface OnMotionDetectionSwitchListener {
        void onMotionDetection(int motionDetectionSwitch);
    }

    /**
     * The sensitivity is sent as its decimal string, so 5 becomes "5". When enabling with a
     * non-empty mbMask, the mask is sent as given. With an empty mbMask, control passes to
     * getMotionDetectionMask and this method returns, so the request goes out only after the
     * current settings are read. Disabling sends just the enable flag and leaves sensitivity and
     * mask out.
     */
    public void setMotionDetection(boolean enable, int sensitive, String mbMask, final OnMotionDetectionSwitchListener listener) {
        final Map<String, Object> parameter = new HashMap<String, Object>();
        if (enable) {
            if (mCameraType == CameraType.ALPHA) {
                parameter.put(ALPHA_MOTIONETECTIONENABLE, VALUE_ENABLE);
                parameter.put(ALPHA_MOTIONDETECTIONSENSITIVITY, sensitive + "");
            } else {
                parameter.put(TAG_ENABLE, VALUE_YES);
                parameter.put(TAG_SENSITIVITY, sensitive + "");
            }

            if (!mbMask.isEmpty()) {
                if (mCameraType == CameraType.ALPHA) {
                    parameter.put(ALPHA_MOTIONDETECTIONBLOCKSET, mbMask);
                } else {
                    parameter.put(TAG_MBMASK, mbMask);
                }
            } else {
                // Returning here means the map is sent once, from the read callback, and not a
                // second time by the call at the end of this method.
                getMotionDetectionMask(parameter, listener);
                return;
            }
        } else {
            if (mCameraType == CameraType.ALPHA) {
                parameter.put(ALPHA_MOTIONETECTIONENABLE, VALUE_DISABLE);
            } else {
                parameter.put(TAG_ENABLE, VALUE_NO);
            }
        }

        setMotionDetectionSwitch(parameter, listener);
    }

    /**
     * Wraps the raw set callback so callers receive only the parsed state of the response map. A
     * null response, which is what a failed request produces, becomes MD_UNKNOW.
     */
    private void setMotionDetectionSwitch(Map<String, Object> parameter, final OnMotionDetectionSwitchListener listener) {
        setMotionDetection(parameter, new OnSetMotionDetectionListener() {
            @Override
            public void onSetMotionDetection(boolean ok, Map<String, String> motionDetection) {
                if (listener != null) {
                    int motionDetectionState = parseMotionDetection(motionDetection);
                    listener.onMotionDetection(motionDetectionState);
                }
            }
        });
    }

    /**
     * Sends a plain read of the motion endpoint with no parameters. On any exception the listener
     * receives null instead of a map.
     */
    public void getMotionDetection(final OnMotionDetectionListener listener) {
        new Thread() {
            public void run() {
                try {
                    String CMD = getMDOperation();
                    List<String> listResult = performHttpAction(CMD);
                    final Map<String, String> map = listToMap(listResult);
                    if (listener != null) listener.onMotionDetection(map);
                } catch (Exception ex) {
                    if (listener != null) listener.onMotionDetection(null);
                    ex.printStackTrace();
                    LogError("getMotionDetection", ex);
                }
            }
        }.start();
    }

    public void getMotionDetectionSwitch(final OnMotionDetectionSwitchListener listener) {
        getMotionDetection(new OnMotionDetectionListener() {
            @Override
            public void onMotionDetection(Map<String, String> motionDetection) {
                if (listener != null) {
                    int motionDetectionState = parseMotionDetection(motionDetection);
                    listener.onMotionDetection(motionDetectionState);
                }
            }
        });
    }

    /**
     * Looks up the enable key for the camera type. "1" or "yes" gives MD_ON, and "0" or "no" gives
     * MD_OFF. A missing key or any other value leaves the result at MD_UNKNOW.
     */
    private int parseMotionDetection(Map<String, String> result) {
        if (result == null) return MD_UNKNOW;

        int re = MD_UNKNOW;
        if (mCameraType == CameraType.ALPHA) {
            if (VALUE_ENABLE.equals(result.get(ALPHA_MOTIONETECTIONENABLE)) || VALUE_YES.equals(result.get(ALPHA_MOTIONETECTIONENABLE))) {
                re = MD_ON;
            } else if (VALUE_DISABLE.equals(result.get(ALPHA_MOTIONETECTIONENABLE)) || VALUE_NO.equals(result.get(ALPHA_MOTIONETECTIONENABLE))) {
                re = MD_OFF;
            }
        } else {
            if (VALUE_ENABLE.equals(result.get(TAG_ENABLE)) || VALUE_YES.equals(result.get(TAG_ENABLE))) {
                re = MD_ON;
            } else if (VALUE_DISABLE.equals(result.get(TAG_ENABLE)) || VALUE_NO.equals(result.get(TAG_ENABLE))) {
                re = MD_OFF;
            }
        }

        return re;
    }

    /**
     * Returns the mask length only when every character is '0', so "0000" gives 4. A null string,
     * an empty string, or any character other than '0' gives 0.
     */
    private int parseMotionDetectionMask(String mbMaskString) {
        if (mbMaskString == null) return 0;

        for (int i = 0; i < mbMaskString.length(); i++) {
            char ch = mbMaskString.charAt(i);
            if (ch != '0') {
                return 0;
            }
        }
        return mbMaskString.length();
    }

    public interface OnSetMotionDetectionListener {
        void onSetMotionDetection(boolean ok, Map<String, String> result);
    }

    /**
     * Picks the path by camera type and appends the base class's ConfigReboot output to the URL
     * built from the parameters. ok comes from checkResult on the raw response lines, and the
     * parsed map is passed to the listener whether or not ok is true.
     */
    public void setMotionDetection(final Map<String, Object> parameter, final OnSetMotionDetectionListener listener) {
        new Thread() {
            public void run() {
                try {
                    String CMD = CMD_MOTION;
                    if (mCameraType == CameraType.ALPHA) CMD = ALPHA_CMD_MOTION;
                    CMD = makeURL(CMD, parameter) + ConfigReboot(parameter);
                    List<String> listResult = performHttpAction(CMD);
                    final Map<String, String> map = listToMap(listResult);
                    boolean ok = checkResult(CMD, listResult);
                    if (listener != null) listener.onSetMotionDetection(ok, map);
                } catch (Exception ex) {
                    if (listener != null) listener.onSetMotionDetection(false, null);
                    LogError("setMotionDetection", ex);
                }
            }
        }.start();
    }

    /**
     * Makes the same path choice as setMotionDetection, and is used for reads.
     */
    private String getMDOperation() {
        String operation = null;
        if (mCameraType == CameraType.ALPHA) {
            operation = ALPHA_CMD_MOTION;
        } else {
            operation = CMD_MOTION;
        }
        return operation;
    }

    /**
     * The mask is read from the key that matches mCameraType, so the fill step below runs whenever
     * the camera's stored mask is all zeros.
     */
    private void getMotionDetectionMask(final Map<String, Object> parameter, final OnMotionDetectionSwitchListener listener) {
        getMotionDetection(new OnMotionDetectionListener() {
            @Override
            public void onMotionDetection(Map<String, String> motionDetection) {
                try {
                    if (motionDetection == null) {
                        if (listener != null) listener.onMotionDetection(MD_UNKNOW);
                        return;
                    }

                    // A stored all-zero mask of length n is replaced by n enable characters, so
                    // "000" becomes "111" on ALPHA and "FFF" on other cameras. Any other stored
                    // mask, or a missing one, gives 0, and the request is then sent with no mask
                    // key.
                    int mbCount = parseMotionDetectionMask(motionDetection.get(mCameraType == CameraType.ALPHA ? ALPHA_MOTIONDETECTIONBLOCKSET : TAG_MBMASK));
                    if (mbCount > 0) {
                        StringBuilder sb = new StringBuilder();
                        // The loop body runs at least once, which matches the mbCount > 0 guard
                        // above.
                        do {
                            if (mCameraType == CameraType.ALPHA) {
                                sb.append("1");
                            } else {
                                sb.append("F");
                            }
                            mbCount--;
                        } while (mbCount != 0);

                        if (mCameraType == CameraType.ALPHA) {
                            parameter.put(ALPHA_MOTIONDETECTIONBLOCKSET, sb.toString());
                        } else {
                            parameter.put(TAG_MBMASK, sb.toString());
                        }
                        setMotionDetectionSwitch(parameter, listener);
                    } else if (mbCount == 0) {
                        setMotionDetectionSwitch(parameter, listener);
                    } else if (mbCount < 0) {
                        if (listener != null) listener.onMotionDetection(MD_UNKNOW);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) listener.onMotionDetection(MD_UNKNOW);
                    LogError("getMotionDetectionMask", ex);
                }
            }
        });
    }
}
