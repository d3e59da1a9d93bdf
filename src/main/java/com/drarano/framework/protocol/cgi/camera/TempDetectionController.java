/*
 * Reads and writes a camera's thermal-detection configuration over HTTP CGI through a lazily
 * created singleton. getThermalDetection and setThermalDetection each run one request on a new
 * thread and pass the response map, or null on failure, to a listener on that thread. The switch
 * methods wrap them: they build or read the map and reduce its "enable" value to TD_ON, TD_OFF or
 * TD_UNKNOW through performTempDetectionSwitchActionInternal and parseTempDetection.
 */
package com.drarano.framework.protocol.cgi.camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempDetectionController extends CameraBaseController {
    /**
     * Receives the response map, or null when the request threw.
     */
    public static interface OnTempDetectionListener {
        public void onTempDetection(Map<String, String> data);
    }

    public static interface OnTempDetectionSwitchListener {
        public void onTempDetection(int state);
    }

    public static final String TAG_ENABLE = "enable";
    public static final String TAG_HIGH_DETECT = "high_detect";
    public static final String TAG_LOW_DETECT = "low_detect";
    public static final String TAG_HIGH_THRESHOLD = "high_threshold";
    public static final String TAG_LOW_THRESHOLD = "low_threshold";
    public static final String TAG_UNIT = "unit";

    /**
     * TD_UNKNOW is reported for a null map or an enable value that is missing, blank or not
     * recognized.
     */
    public final static int TD_UNKNOW = -1;
    public final static int TD_ON = 1;
    public final static int TD_OFF = 0;

    private static final String CMD_THERMAL_DETECTION = "/config/thermal_detection.cgi";
    private static final String ALPHA_CMD_THERMAL_DETECTION = "/thermal_detection.cgi";

    public static final String ALPHA_ENABLE = "ThermalDetectionEnable";

    private TempDetectionController() {
        TAG = "TempDetectionController";
    }

    private static TempDetectionController mInstance;

    /**
     * Returns the same instance after the first call.
     */
    public static TempDetectionController getInstance() {
        if (mInstance == null) {
            mInstance = new TempDetectionController();
        }
        return mInstance;
    }

    /**
     * Set the thermal detection function switch.
     *
     * @param isOn
     */
    public void setTempDetectionSwitch(boolean isOn, final OnTempDetectionSwitchListener onTmpDetectionSwitchListener) {
        // Turning on sends only the enable and detect flags, so the thresholds already on the
        // camera stay as they are. Turning off also sends the fixed threshold and unit strings
        // shown below.
        try {
            Map<String, Object> cgiParam = new HashMap<String, Object>();
            if (isOn) {
                cgiParam.put(TAG_ENABLE, "yes");
                cgiParam.put(TAG_HIGH_DETECT, "on");
                cgiParam.put(TAG_LOW_DETECT, "on");
            } else {
                cgiParam.put(TAG_ENABLE, "no");
                cgiParam.put(TAG_HIGH_DETECT, "off");
                cgiParam.put(TAG_LOW_DETECT, "off");
                cgiParam.put(TAG_HIGH_THRESHOLD, "-38");
                cgiParam.put(TAG_LOW_THRESHOLD, "-13");
                cgiParam.put(TAG_UNIT, "c");
            }
            setThermalDetection(cgiParam, new TempDetectionController.OnTempDetectionListener() {
                @Override
                public void onTempDetection(Map<String, String> data) {
                    performTempDetectionSwitchActionInternal(data, onTmpDetectionSwitchListener);
                }
            });
        } catch (Exception e) {
            // This only catches exceptions thrown on the caller's thread. A failed request arrives
            // later through the callback as null and is reported as TD_UNKNOW there.
            if (null != onTmpDetectionSwitchListener) {
                onTmpDetectionSwitchListener.onTempDetection(TD_UNKNOW);
            }
            e.printStackTrace();
            LogError("setTempDetectionSwitch", e);
        }

    }

    /**
     * Reports the current switch state parsed from a fresh read.
     */
    public void getTempDetectionSwitch(final OnTempDetectionSwitchListener onTmpDetectionSwitchListener) {
        try {
            getThermalDetection(new TempDetectionController.OnTempDetectionListener() {
                @Override
                public void onTempDetection(Map<String, String> data) {
                    performTempDetectionSwitchActionInternal(data, onTmpDetectionSwitchListener);
                }
            });
        } catch (Exception e) {
            if (null != onTmpDetectionSwitchListener) {
                onTmpDetectionSwitchListener.onTempDetection(TD_UNKNOW);
            }
            e.printStackTrace();
            LogError("getTempDetectionSwitch", e);
        }
    }

    /**
     * Only the enable key is consulted. Other returned values, such as the thresholds, are ignored
     * here.
     */
    private void performTempDetectionSwitchActionInternal(Map<String, String> resultMap, final OnTempDetectionSwitchListener onTmpDetectionSwitchListener) {
        int result = TD_UNKNOW;
        if (null != resultMap)
            result = parseTempDetection(resultMap.get(TAG_ENABLE));
        if (null != onTmpDetectionSwitchListener) {
            onTmpDetectionSwitchListener.onTempDetection(result);
        }
    }

    /**
     * "yes" and "no" match in any case, so "YES" gives TD_ON, but "1" and "0" must match exactly.
     * Null or whitespace-only text gives TD_UNKNOW. Text with surrounding spaces, such as " yes",
     * is not trimmed before matching and also gives TD_UNKNOW.
     */
    private int parseTempDetection(String value) {
        if (null == value || value.trim().equals("")) {
            return TD_UNKNOW;
        }
        if (value.equals("1") || value.equalsIgnoreCase("yes")) {
            return TD_ON;
        } else if (value.equals("0") || value.equalsIgnoreCase("no")) {
            return TD_OFF;
        }
        return TD_UNKNOW;
    }

    /**
     * Get Thermal Detection param.
     *
     * @param onTmpDetectionListener
     */
    public void getThermalDetection(final OnTempDetectionListener onTmpDetectionListener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    List<String> resultList = null;
                    Map<String, String> resultMap = null;

                    // A single attempt with no retry. Any exception ends in a null callback.
                    resultList = performHttpAction(CMD_THERMAL_DETECTION);
                    resultMap = listToMap(resultList);
                    if (null != onTmpDetectionListener) {
                        onTmpDetectionListener.onTempDetection(resultMap);
                    }

                } catch (Exception e) {
                    if (null != onTmpDetectionListener) {
                        onTmpDetectionListener.onTempDetection(null);
                    }
                    e.printStackTrace();
                    LogError("getThermalDetection", e);
                }
            }

            ;
        }.start();
    }

    /**
     * Set Thermal Detection param.
     *
     * @param cgiParam               argument
     * @param onTmpDetectionListener
     */
    public void setThermalDetection(final Map<String, Object> cgiParam, final OnTempDetectionListener onTmpDetectionListener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String CMD = CMD_THERMAL_DETECTION;
                    Map<String, String> resultMap = null;

                    // The endpoint with the encoded parameters, followed by the ConfigReboot
                    // output for the same map. The reply is passed on without any success check.
                    String result = makeURL(CMD, cgiParam) + ConfigReboot(cgiParam);
                    List<String> resultList = performHttpAction(result);
                    resultMap = listToMap(resultList);
                    if (null != onTmpDetectionListener) {
                        onTmpDetectionListener.onTempDetection(resultMap);
                    }

                } catch (Exception e) {
                    if (null != onTmpDetectionListener) {
                        onTmpDetectionListener.onTempDetection(null);
                    }
                    e.printStackTrace();
                    LogError("setThermalDetection", e);
                }
            }

            ;
        }.start();

    }
}
