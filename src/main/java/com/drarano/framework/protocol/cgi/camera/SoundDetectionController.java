/*
 * Reads and writes a camera's sound-detection configuration over HTTP CGI through a lazily created
 * singleton. The endpoint and parameter names depend on whether mCameraType is ALPHA.
 * getSoundDetection and setSoundDetection each run one request on a new thread and pass the
 * key/value map to a listener on that thread. The switch methods wrap them and reduce the map to
 * SD_ON, SD_OFF or SD_UNKNOW through parseSoundDetection.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.entity.CameraType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundDetectionController extends CameraBaseController {
    /**
     * Receives the parsed response map, or null when both the first attempt and the retry threw.
     */
    public static interface OnSoundDetectionListener {
        public void onSoundDetection(Map<String, String> data);
    }

    public static interface OnSoundDetectionSwitchListener {
        public void onSoundDetection(int state);
    }

    /**
     * success comes from checkResult. Any exception produces false with a null map.
     */
    public static interface OnSetSoundDetectionListener {
        public void onSetSoundDetection(boolean success, Map<String, String> data);
    }

    /**
     * Parameter names for cameras that are not ALPHA.
     */
    public static String TAG_ENABLE = "enable";
    public static String TAG_SENSITIVITY = "sensitivity";

    /**
     * Parameter names used when mCameraType is ALPHA.
     */
    public static String ALPHA_SOUNDDETECTIONDB = "SoundDetectionDB";
    public static String ALPHA_SOUNDDETECTIONENABLE = "SoundDetectionEnable";

    /**
     * Reported when there is no response map or its enable value is not recognized.
     */
    public final static int SD_UNKNOW = -1;
    public final static int SD_ON = 1;
    public final static int SD_OFF = 0;

    private static final String CMD_SOUND_DETECTION = "/config/audio_detection.cgi";
    private static final String ALPHA_SOUND_DETECTION = "/sdbdetection.cgi";


    private static SoundDetectionController mInstance;

    private SoundDetectionController() {
        TAG = "SoundDetectionController";
    }

    /**
     * The first call creates the controller, and later calls return the same instance.
     */
    public static SoundDetectionController getInstance() {
        if (mInstance == null) {
            mInstance = new SoundDetectionController();
        }
        return mInstance;
    }

    /**
     * ALPHA cameras get "1"/"0" and SoundDetectionDB. Other cameras get "yes"/"no" and
     * sensitivity. The level goes as decimal text, so 50 becomes "50". The listener receives the
     * state parsed from the set response, not the success flag, so a failed request with a null
     * map reports SD_UNKNOW.
     */
    public void setSoundDetectionSwitch(boolean enable, int sensitivity, final OnSoundDetectionSwitchListener onSoundDetectionSwitchListener) {
        Map<String, Object> param = new HashMap<String, Object>();
        if (CameraType.ALPHA == mCameraType) {
            String state = enable ? "1" : "0";
            param.put(ALPHA_SOUNDDETECTIONENABLE, state);
            param.put(ALPHA_SOUNDDETECTIONDB, sensitivity + "");
        } else {
            String state = enable ? "yes" : "no";
            param.put(TAG_ENABLE, state);
            param.put(TAG_SENSITIVITY, sensitivity + "");
        }
        setSoundDetection(param, new SoundDetectionController.OnSetSoundDetectionListener() {
            @Override
            public void onSetSoundDetection(boolean success, Map<String, String> data) {
                if (null != onSoundDetectionSwitchListener) {
                    int result = parseSoundDetection(data);
                    onSoundDetectionSwitchListener.onSoundDetection(result);
                }
            }
        });
    }

    /**
     * Reports the current switch state. A failed read reaches the listener as SD_UNKNOW.
     */
    public void getSoundDetectionSwitch(final OnSoundDetectionSwitchListener onSoundDetectionSwitchListener) {
        getSoundDetection(new OnSoundDetectionListener() {
            @Override
            public void onSoundDetection(Map<String, String> data) {
                if (null != onSoundDetectionSwitchListener) {
                    int result = parseSoundDetection(data);
                    onSoundDetectionSwitchListener.onSoundDetection(result);
                }
            }
        });
    }

    /**
     * Maps a response to SD_ON, SD_OFF or SD_UNKNOW; both "1"/"yes" and "0"/"no" are accepted
     * whatever the camera type. A missing key makes state null and reports SD_UNKNOW.
     */
    private int parseSoundDetection(Map<String, String> data) {
        if (null == data) {
            return SD_UNKNOW;
        }
        String state = "";
        if (CameraType.ALPHA == mCameraType) {
            state = data.get(ALPHA_SOUNDDETECTIONENABLE);
        } else {
            state = data.get(TAG_ENABLE);
        }
        if ("1".equals(state) || "yes".equals(state)) {
            return SD_ON;
        } else if ("0".equals(state) || "no".equals(state)) {
            return SD_OFF;
        } else {
            return SD_UNKNOW;
        }
    }

    /**
     * Get Sound detection.
     *
     * @param onSoundDetectionListener
     */
    public void getSoundDetection(final OnSoundDetectionListener onSoundDetectionListener) {
        new Thread() {
            @Override
            public void run() {
                // The endpoint is chosen inside run, so mCameraType is read when the thread
                // executes, not when the method is called.
                String CMD = CMD_SOUND_DETECTION;
                if (CameraType.ALPHA == mCameraType) {
                    CMD = ALPHA_SOUND_DETECTION;
                }
                try {
                    List<String> resultList = performHttpAction(CMD);
                    Map<String, String> resultMap = listToMap(resultList);
                    if (null != onSoundDetectionListener) {
                        onSoundDetectionListener.onSoundDetection(resultMap);
                    }
                } catch (Exception e) {
                    // retry once before reporting failure
                    try {
                        List<String> resultList = performHttpAction(CMD);
                        Map<String, String> resultMap = listToMap(resultList);
                        if (null != onSoundDetectionListener) {
                            onSoundDetectionListener.onSoundDetection(resultMap);
                        }
                    } catch (Exception e1) {
                        // Only the second failure is logged, and the listener still receives a
                        // callback, with null.
                        if (null != onSoundDetectionListener) {
                            onSoundDetectionListener.onSoundDetection(null);
                        }
                        LogError("getSoundDetection", e1);
                    }
                }
            }

            ;
        }.start();
    }

    /**
     * Set Sound detection.
     *
     * @param param
     */
    public void setSoundDetection(final Map<String, Object> param, final OnSetSoundDetectionListener onSetSoundDetectionListener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String CMD = CMD_SOUND_DETECTION;
                    if (CameraType.ALPHA == mCameraType) {
                        CMD = ALPHA_SOUND_DETECTION;
                    }
                    // The URL is the endpoint with the encoded parameters, followed by whatever
                    // ConfigReboot returns for the same map.
                    String url = makeURL(CMD, param) + ConfigReboot(param);
                    List<String> resultList = performHttpAction(url);
                    Map<String, String> resultMap = listToMap(resultList);
                    // The map is passed on even when checkResult reports failure, so callers can
                    // inspect the camera's reply.
                    boolean isOK = checkResult(url, resultList);
                    if (null != onSetSoundDetectionListener) {
                        onSetSoundDetectionListener.onSetSoundDetection(isOK, resultMap);
                    }

                } catch (Exception e) {
                    // This also covers failures while building the URL, so the listener receives
                    // exactly one callback per call.
                    if (null != onSetSoundDetectionListener) {
                        onSetSoundDetectionListener.onSetSoundDetection(false, null);
                    }
                    LogError("setSoundDetection", e);
                }
            }


        }.start();
    }

}
