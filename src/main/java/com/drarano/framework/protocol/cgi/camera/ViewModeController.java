/*
 * Translates between integer view-mode codes and the short mode tokens used by the camera's
 * display-mode CGI endpoints, and reads the mount type from a separate info endpoint. A single
 * shared instance serves all callers. The set and get requests both go through
 * performViewModeActionInternal, which runs the HTTP call on a new thread. It parses the reply's
 * key=value lines and reports one integer code to the listener on that thread. getCurrentMountType
 * follows the same thread-and-callback pattern but uses its own parser and listener.
 */
package com.drarano.framework.protocol.cgi.camera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: Controller for view mode.
 */
public class ViewModeController extends CameraBaseController {
    /**
     * Queried only by getCurrentMountType; its mode line decides the mount type rather than the
     * view mode.
     */
    private static final String GET_VIEW_MODE_INFO_CGI = "/config/displaymode_info.cgi";
    // CGI for get current view mode.
    private static final String GET_CURR_VIEW_MODE_CGI = "/config/displaymode.cgi";
    // CGI for set view mode.
    private static final String SET_VIEW_MODE_CGI = "/config/displaymode.cgi?mode=";
    /**
     * Each VM_STR_ token pairs with one VM_ integer code below; that pair is both what
     * setCurrentViewMode appends and what parseViewMode matches.
     */
    private static final String VM_STR_1O3R = "1O3R";
    // View mode value for 1 normal.
    private static final String VM_STR_1R = "1R";
    // View mode value for 2 panorama
    private static final String VM_STR_2P = "2P";
    private static final String VM_STR_1O = "1O";
    // View mode value for 4 normal.
    private static final String VM_STR_4R = "4R";
    // View mode value for 1 panorama and 2 normal.
    private static final String VM_STR_1P2R = "1P2R";

    // Value for 1 normal.
    public static final int VM_1R = 2;
    // Value for 2 panorama
    public static final int VM_2P = 3;
    /**
     * Codes 1 to 6 are the only view modes translated in either direction; any other reply or
     * input ends as VM_UNKNOW or no command.
     */
    public static final int VM_1O = 1;
    public static final int VM_1O3R = 4;
    // Value for 4 normal.
    public static final int VM_4R = 5;
    // Value for 1 panorama and 2 normal.
    public static final int VM_1P2R = 6;

    // Unknown view mode.
    public static final int VM_UNKNOW = -1;

    public static final int VM_NOT_SUPPORT = 10;

    private static ViewModeController mInstance;

    private ViewModeController() {
        // TAG is an inherited field, set here so this controller's log entries carry its own name.
        TAG = "ViewModeController";
    }

    /**
     * Creates the instance on first call and hands back that same object afterwards.
     */
    public static ViewModeController getInstance() {
        if (mInstance == null) {
            mInstance = new ViewModeController();
        }
        return mInstance;
    }

    public void setCurrentViewMode(int viewMode,
                                   final OnViewModeListener viewModeListener) {
        String commandStr = null;
        // Example: VM_4R (5) builds "/config/displaymode.cgi?mode=4R"; for any value outside the
        // six cases commandStr stays null and is passed on as is.
        switch (viewMode) {
            case VM_1R:
                commandStr = SET_VIEW_MODE_CGI + VM_STR_1R;
                break;
            case VM_2P:
                commandStr = SET_VIEW_MODE_CGI + VM_STR_2P;
                break;
            case VM_1O:
                commandStr = SET_VIEW_MODE_CGI + VM_STR_1O;
                break;
            case VM_1O3R:
                commandStr = SET_VIEW_MODE_CGI + VM_STR_1O3R;
                break;
            case VM_4R:
                commandStr = SET_VIEW_MODE_CGI + VM_STR_4R;
                break;
            case VM_1P2R:
                commandStr = SET_VIEW_MODE_CGI + VM_STR_1P2R;
                break;
            default:
                break;
        }
        performViewModeActionInternal(commandStr, viewModeListener);
    }

    public void getCurrentViewMode(final OnViewModeListener viewModeListener) {
        performViewModeActionInternal(GET_CURR_VIEW_MODE_CGI,
                                      viewModeListener);
    }

    private void performViewModeActionInternal(final String commandStr,
                                               final OnViewModeListener viewModeListener) {
        // Returns at once; the result arrives later through the listener, called on this
        // background thread rather than the caller's.
        new Thread() {
            public void run() {
                try {
                    // Get and response current view mode.
                    List<String> result = performHttpAction(commandStr);
                    // A set request also reports a parsed mode, so the listener gets whatever mode
                    // the camera's reply names after the change.
                    viewModeListener.onViewMode(parseViewMode(result));
                } catch (Exception e) {
                    // if any exception happen.response ViewModeController.VM_UNKNOW value.
                    viewModeListener.onViewMode(VM_UNKNOW);
                    e.printStackTrace();
                    LogError("performViewModeActionInternal", e);
                }
            }
        }.start();
    }

    /**
     * Parse view mode value.
     */
    private int parseViewMode(List<String> resultArray) {
        // Null or empty replies map straight to VM_UNKNOW without building the map.
        if (resultArray == null || resultArray.size() == 0) {
            return VM_UNKNOW;
        }

        Map<String, String> resultMap = new HashMap<String, String>();
        for (int i = 0; i < resultArray.size(); i++) {
            String pairString = resultArray.get(i);
            // Example: "mode=1P2R" gives key "mode", value "1P2R"; "mode=" gives one element, so
            // the value stays empty; with "a=b=c" only "b" is kept.
            String[] pair = pairString.split("=");
            String key = pair[0];
            String value = "";
            if (pair.length >= 2) {
                value = pair[1];
            }
            // If a key repeats, the later line overwrites the earlier one.
            resultMap.put(key, value);
        }

        // A missing "mode" key yields null, which matches no token and falls through to VM_UNKNOW.
        String viewMode = resultMap.get("mode");
        if (VM_STR_1O.equals(viewMode)) {
            return VM_1O;
        } else if (VM_STR_1R.equals(viewMode)) {
            return VM_1R;
        } else if (VM_STR_2P.equals(viewMode)) {
            return VM_2P;
        } else if (VM_STR_1O3R.equals(viewMode)) {
            return VM_1O3R;
        } else if (VM_STR_4R.equals(viewMode)) {
            return VM_4R;
        } else if (VM_STR_1P2R.equals(viewMode)) {
            return VM_1P2R;
        } else {
            return VM_UNKNOW;
        }
    }

    /**
     * The listener interface for receiving view mode callback events,
     * invoked when view mode is set or got.
     */
    public interface OnViewModeListener {

        /**
         * On view mode.
         *
         * @param viewMode view mode.
         */
        public void onViewMode(int viewMode);
    }


    // Mount type: wallmount or desktop.
    public static final int MOUNTTYPE_WALL = 1;

    /**
     * Also the fallback reported when the info reply is null, empty, or the request throws.
     */
    public static final int MOUNTTYPE_DESKTOP = 2;


    public void getCurrentMountType(final OnMountTypeListener mountTypeListener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Get and response current MountType.
                    List<String> result = performHttpAction(GET_VIEW_MODE_INFO_CGI);
                    mountTypeListener.onMountType(parseMountType(result));
                } catch (Exception e) {
                    // if any exception happen.response ViewModeController.MOUNTTYPE_DESKTOP value.
                    mountTypeListener.onMountType(2);
                    e.printStackTrace();
                    LogError("getCurrentMountType", e);
                }
            }
        }.start();
    }

    /**
     * Parse MountType value.
     */
    private int parseMountType(List<String> resultArray) {
        if (resultArray == null || resultArray.size() == 0) {
            return MOUNTTYPE_DESKTOP;
        }

        Map<String, String> resultMap = new HashMap<String, String>();
        for (int i = 0; i < resultArray.size(); i++) {
            String pairString = resultArray.get(i);
            String[] pair = pairString.split("=");
            String key = pair[0];
            String value = "";
            if (pair.length >= 2) {
                value = pair[1];
            }
            resultMap.put(key, value);
        }
        String mode = resultMap.get("mode");
        // Substring test, so any mode value containing "1P2R" counts as wall mount; e.g.
        // "mode=1P2R" gives MOUNTTYPE_WALL (1), while "mode=4R" gives MOUNTTYPE_DESKTOP (2).
        if (mode.contains(VM_STR_1P2R)) {
            return MOUNTTYPE_WALL;
        } else {
            return MOUNTTYPE_DESKTOP;
        }
    }

    public interface OnMountTypeListener {
        public void onMountType(int mountType);
    }

}
