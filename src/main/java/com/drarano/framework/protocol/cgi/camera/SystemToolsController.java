/*
 * Reads and writes LED, LED mode and privacy mode settings through three fixed CGI paths, using a
 * lazily created singleton. Each method starts a thread, sends one request, converts the response
 * lines with listToMap and hands the map to an OnSystemToolsListener on that thread. An exception
 * produces a null map instead, so every call with a listener gets exactly one callback. Setters
 * return the raw response map and no success flag.
 */
package com.drarano.framework.protocol.cgi.camera;

import java.util.HashMap;
import java.util.Map;

public class SystemToolsController extends CameraBaseController {
    /**
     * One callback type serves all six operations. A null argument means the request or its
     * parsing threw.
     */
    public static interface OnSystemToolsListener {
        public void onSystemToolsListener(Map<String, String> data);
    }

    public static String TAG_LED = "led";
    public static String TAG_MODE = "mode";

    private String CMD_LED = "/config/led.cgi";
    private String CMD_LEDMODE = "/config/led_mode.cgi";
    private String CMD_PRIVACY_MODE = "/config/privacy.cgi";

    private SystemToolsController() {
        TAG = "SystemToolsController";
    }

    private static SystemToolsController mInstance;

    /**
     * Returns the same instance after the first call.
     */
    public static SystemToolsController getInstance() {
        if (mInstance == null)
            mInstance = new SystemToolsController();
        return mInstance;
    }


    /**
     * get led state
     *
     * @param onSystemToolsListener
     */
    public void getLED(final OnSystemToolsListener onSystemToolsListener) {
        // A plain request to the LED path with no parameters.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> data = listToMap(performHttpAction(CMD_LED));
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(data);
                    }

                } catch (Exception e) {
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(null);
                    }
                    // Failures are reported to both the standard error stack trace and LogError.
                    e.printStackTrace();
                    LogError("getLED", e);
                }
            }

            ;
        }.start();
    }

    /**
     * set led state
     *
     * @param para
     * @param onSystemToolsListener
     */
    public void setLED(final Map<String, Object> para, final OnSystemToolsListener onSystemToolsListener) {
        // makeURL attaches para to the LED path. Success is not checked here, so callers judge the
        // result from the returned map.
        new Thread() {
            @Override
            public void run() {
                try {
                    String CMD = makeURL(CMD_LED, para);
                    Map<String, String> data = listToMap(performHttpAction(CMD));
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(data);
                    }
                } catch (Exception e) {
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(null);
                    }
                    e.printStackTrace();
                    LogError("setLED", e);
                }
            }

            ;
        }.start();
    }

    /**
     * get led mode state
     *
     * @param onSystemToolsListener
     */
    public void getLEDMode(final OnSystemToolsListener onSystemToolsListener) {
        // Same flow as getLED, using the LED mode path.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> data = listToMap(performHttpAction(CMD_LEDMODE));
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(data);
                    }

                } catch (Exception e) {
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(null);
                    }
                    e.printStackTrace();
                    LogError("getLEDMode", e);
                }
            }

            ;
        }.start();
    }

    /**
     * set led mode state
     *
     * @param para
     * @param onSystemToolsListener
     */
    public void setLEDMode(final Map<String, Object> para, final OnSystemToolsListener onSystemToolsListener) {
        // Same flow as setLED, using the LED mode path and the caller's parameters.
        new Thread() {
            @Override
            public void run() {
                try {
                    String CMD = makeURL(CMD_LEDMODE, para);
                    Map<String, String> data = listToMap(performHttpAction(CMD));
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(data);
                    }
                } catch (Exception e) {
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(null);
                    }
                    e.printStackTrace();
                    LogError("setLEDMode", e);
                }
            }

            ;
        }.start();
    }

    /**
     * 隐私模式;
     * @param onSystemToolsListener
     */
    public void getPrivacyMode(final OnSystemToolsListener onSystemToolsListener) {
        // Reads the privacy setting with no parameters.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> data = listToMap(performHttpAction(CMD_PRIVACY_MODE));
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(data);
                    }

                } catch (Exception e) {
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(null);
                    }
                    e.printStackTrace();
                    LogError("getPrivacyMode", e);
                }
            }

            ;
        }.start();
    }

    /**
     * * 隐私模式;
     * @param enable
     * @param onSystemToolsListener
     */
    public void setPrivacyMode(boolean enable, final OnSystemToolsListener onSystemToolsListener) {
        // The flag becomes "yes" or "no" under the key "enable". The map is built on the caller's
        // thread and is final so the worker thread can capture it.
        final Map<String, Object> para = new HashMap<String, Object>();
        if(enable){
            para.put("enable", "yes");
        } else{
            para.put("enable", "no");
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    String CMD = makeURL(CMD_PRIVACY_MODE, para);
                    Map<String, String> data = listToMap(performHttpAction(CMD));
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(data);
                    }
                } catch (Exception e) {
                    if (null != onSystemToolsListener) {
                        onSystemToolsListener.onSystemToolsListener(null);
                    }
                    e.printStackTrace();
                    LogError("setPrivacyMode", e);
                }
            }

            ;
        }.start();
    }
}
