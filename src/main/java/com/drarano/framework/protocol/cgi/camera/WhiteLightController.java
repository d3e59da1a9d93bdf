package com.drarano.framework.protocol.cgi.camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: Controller for white light.
 */
public class WhiteLightController extends CameraBaseController {

    // CGI for get white light info.
    private final static String GET_WHITE_LIGHT_INFO = "/config/light_ctrl.cgi";

    // CGI for set white light on.
    private final static String SET_WHITE_LIGHT_ON = "/config/light_ctrl.cgi?action=on&mode=active";

    // CGI for set white light off.
    private final static String SET_WHITE_LIGHT_OFF = "/config/light_ctrl.cgi?action=off&mode=none";

    // CGI for set white light auto.
    private final static String SET_WHITE_LIGHT_AUTO = "/config/light_ctrl.cgi?action=on&mode=auto";

    // Light True On value.
    public static final int WLED_ON = 1;

    // Light True Off value.
    public static final int WLED_OFF = 2;

    // Light auto.
    public static final int WLED_AUTO = 3;

    /**
     * Returned by no method here; it is kept apart from WLED_UNKNOW (-1).
     */
    public static final int WLED_NOT_SUPPORT = 10;

    // Unknown state.
    public static final int WLED_UNKNOW = -1;

    /**
     * Lazily created and not synchronized, so concurrent first calls can build two instances.
     */
    private static WhiteLightController mInstance;

    private WhiteLightController() {
        TAG = "WhiteLightController";
    }

    public static WhiteLightController getInstance() {
        if (mInstance == null) {
            mInstance = new WhiteLightController();
        }
        return mInstance;
    }

    public void getWhiteLight(final OnWhiteLightListener onWhiteLightListener) {
        performWhiteLightActionInternal(GET_WHITE_LIGHT_INFO,
                                        onWhiteLightListener);
    }

    /**
     * An unlisted state leaves commandStr null, and that null is still passed on to the request.
     */
    public void changeWhiteLight(final int whiteLightState,
                                 final OnWhiteLightListener onWhiteLightListener) {
        String commandStr = null;
        switch (whiteLightState) {
            case WLED_OFF:
                commandStr = SET_WHITE_LIGHT_OFF;
                break;
            case WLED_ON:
                commandStr = SET_WHITE_LIGHT_ON;
                break;
            case WLED_AUTO:
                commandStr = SET_WHITE_LIGHT_AUTO;
                break;
            default:
                break;
        }
        performWhiteLightActionInternal(commandStr, onWhiteLightListener);
    }

    /**
     * Perform white light http control.
     *
     * @param commandStr         command string.
     * @param onWhiteLightListener white light listener.
     */
    private void performWhiteLightActionInternal(final String commandStr,
                                                 final OnWhiteLightListener onWhiteLightListener) {
        // The listener is called on this new thread. A null or empty reply, like an exception,
        // reports WLED_UNKNOW.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Get and response current white light state.
                    List<String> result = performHttpAction(commandStr);
                    if (result != null && result.size() > 0) {
                        onWhiteLightListener.onWhiteLight(parseWhiteLight(result));
                    } else {
                        onWhiteLightListener.onWhiteLight(WLED_UNKNOW);
                    }
                } catch (Exception e) {
                    // If any exception happen.response WhiteLightController.WLED_UNKNOW.
                    onWhiteLightListener.onWhiteLight(WLED_UNKNOW);
                    e.printStackTrace();
                    LogError("performWhiteLightActionInternal", e);
                }
            }
        }.start();
    }

    /**
     * Parse white light value.
     */
    private int parseWhiteLight(List<String> resultArray) {
        // Unreachable from performWhiteLightActionInternal, which already skips empty replies.
        if (resultArray == null || resultArray.size() == 0) {
            return WLED_UNKNOW;
        }

        Map<String, String> resultMap = new HashMap<String, String>();
        for (int i = 0; i < resultArray.size(); i++) {
            String pairString = resultArray.get(i);
            // Every "=" splits, so only the text between the first and second "=" is kept; a later
            // duplicate key wins.
            String[] pair = pairString.split("=");
            String key = pair[0];
            String value = "";
            if (pair.length >= 2) {
                value = pair[1];
            }
            resultMap.put(key, value);
        }

        // The order matters. "on" with any mode but "none" or "auto" is ON, and that includes a
        // missing mode. "on" with "auto" is AUTO. Then "off", or mode "none" with any action, is
        // OFF. For example, action=on&mode=none gives OFF, and an unrecognised action with some
        // other mode gives UNKNOW.
        if ("on".equals(resultMap.get("action")) && !"none".equals(resultMap.get("mode")) && !"auto".equals(resultMap.get("mode"))) {
            return WLED_ON;
        } else if ("on".equals(resultMap.get("action")) && "auto".equals(resultMap.get("mode"))) {
            return WLED_AUTO;
        } else if ("off".equals(resultMap.get("action")) || "none".equals(resultMap.get("mode"))) {
            return WLED_OFF;
        } else {
            return WLED_UNKNOW;
        }
    }

    /**
     * The listener interface for receiving white light callback events,
     * invoked when white light is set or got.
     */
    public interface OnWhiteLightListener {

        /**
         * On white light.
         *
         * @param whiteLightState white light state.
         */
        void onWhiteLight(int whiteLightState);
    }
}
