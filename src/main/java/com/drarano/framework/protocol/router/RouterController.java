/*
 * Talks to a router over HTTP: it logs in with the stored device ID and password, fetches each
 * configuration page that the feature list allows, passes each response to the shared
 * RouterSettings singleton, and posts changed settings back before an optional reboot. Fetches
 * that start their own thread report back only through the Handler, with a RouterMsg as the
 * message object and what set to 0, or to the caller's request code for history. A request counter
 * and a response counter follow one batch of fetches so that settings are saved only while every
 * page in the batch has parsed. The feature IDs decide which pages are fetched and which changed
 * groups are posted.
 */
package com.drarano.framework.protocol.router;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.drarano.framework.misc.log.L;
import com.drarano.framework.protocol.common.BaseHttpURLConnEx;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class RouterController extends BaseHttpURLConnEx {
    private String logTag = "RouterController";
    private Context mContext;
    private String mDevID;
    private String mDevPwd;
    private String mDevModel;

    /**
     * Feature IDs from the constants below, tested with contains() before every fetch and post;
     * the caller's list reference is kept as given.
     */
    List<Integer> mFeatures;
    /**
     * A list holding ID_LAN and ID_24G, for example, fetches the seven LAN pages and the 2.4 GHz
     * wireless page, but no 5G or WAN pages.
     */
    public static final Integer ID_LAN = 1;
    public static final Integer ID_24G = 2;
    public static final Integer ID_5G = 3;
    public static final Integer ID_WAN = 4;

    /**
     * Zero-length array used only as the monitor for the counter comparison in getRouterSetting.
     */
    private byte[] locker = new byte[0];
    private byte[] locker2 = new byte[0];

    /**
     * Reset to 0 at the start of each batch in getRouterSettingsByAddress. requestCounter is
     * incremented before every fetch, and responseCounter only after a page parses successfully.
     */
    private int requestCounter = 0;
    private int responseCounter = 0;
    private String errMsg = "";


    /**
     * May be null, so every send below checks it first. It can be replaced later through
     * setRouterHandler.
     */
    private Handler routerHandler;

    /**
     * Sent as Message.obj. The receiver tells outcomes apart by this value, not by what.
     */
    public static enum RouterMsg {
        ROUTER_ERROR,
        ROUTER_SPEED_REFRESHED,
        ROUTER_COMMAND_TIMEOUT,
        CONNECT_SUCCESS,
        ROUTER_API_CHANGE,
        ROUTER_HISTORY_REFRESH
    }

    public RouterController(Context context,
                            List<Integer> features,
                            String device_id,
                            String device_password,
                            String device_model,
                            Handler handler) {

        mContext = context;
        mDevID = device_id;
        mDevPwd = device_password;
        mDevModel = device_model;
        mFeatures = features;
        routerHandler = handler;
        // Registers the same ID and password with RouterPostHelper before any of this class's
        // doPost calls run.
        RouterPostHelper.setAuth(device_id, device_password);

    }


    /**
     * Page names are appended to the base path built by genCommandString, or to "/mydlink/". The
     * displaypass query value is 1 for the pages whose responses are read with passwords and 0 for
     * the plain email page.
     */
    private static final String GET_PORTFORWARDING = "get_Virtual.asp";
    private static final String GET_DHCPCLIENT = "get_Dhcpclient.asp";
    private static final String GET_NETWORK = "get_Network.asp";
    private static final String GET_WIRELESS_PWD = "get_Wireless.asp?displaypass=1";
    private static final String GET_WIRELESS_5G_PWD = "get_Wireless_5g.asp?displaypass=1";
    private static final String GET_INTERNET = "get_Internet.asp";
    private static final String GET_EMAIL = "get_Email.asp?displaypass=0";
    private static final String GET_EMAIL_PWD = "get_Email.asp?displaypass=1";
    private static final String GET_ADMIN = "get_Admin.asp";
    private static final String GET_MACFILTER = "get_Macfilter.asp";
    private static final String GET_WLANACL = "get_WlanAcl.asp";
    private static final String GET_LOGOPT = "get_Logopt.asp";
    private static final String GET_DNSQUERY = "get_LogDnsQuery.asp";
    private static final String GET_TRIGGEREVENTHISTORY = "get_TriggedEventHistory.asp";

    /**
     * Posts the login form and blocks until it gets an answer. Only a response containing the
     * substring "ok" counts as logged in. A null response, a "timeout" response or any other
     * response returns false, and only "timeout" is logged.
     */
    public boolean isLogin() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("login_n", mDevID);
        map.put("login_pass", mDevPwd);
        boolean islogin = false;
        String result = performPostWithParams("/goform/form_login", map);

        if (result != null && result.contains("ok")) {
            islogin = true;
        } else if ("timeout".equals(result)) {
            L.d(logTag, "isLogin", "loginByIp->timeout");
        }
        return islogin;
    }


    /**
     * Runs on a new thread so the caller returns at once. If login fails, ROUTER_ERROR is sent and
     * no page is fetched.
     */
    public void getAllSettingsOfRouter() {
        new Thread() {
            @Override
            public void run() {
                String commandStr = genCommandString("/mydlink/");
                L.i(logTag, "getAllSettingsOfRouter", "commandStr:" + commandStr);
                if (isLogin()) {
                    getRouterSettingsByAddress(commandStr);
                } else if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }.start();


    }

    /**
     * Fetches every page the features allow, one after another on the calling thread, in the fixed
     * order below. CONNECT_SUCCESS is sent after the last fetch whatever the individual results
     * were. Pages that failed have already sent their own ROUTER_ERROR or ROUTER_API_CHANGE before
     * that.
     */
    private void getRouterSettingsByAddress(String commandStr) {
        // Both counters must start at zero for the equality check in getRouterSetting to mean
        // "every page so far has parsed".
        requestCounter = 0;
        responseCounter = 0;
        if (mFeatures.contains(ID_LAN)) {
            getRouterSetting(commandStr, GET_NETWORK);
            getRouterSetting(commandStr, GET_EMAIL_PWD);
            getRouterSetting(commandStr, GET_DHCPCLIENT);
            getRouterSetting(commandStr, GET_MACFILTER);
            getRouterSetting(commandStr, GET_WLANACL);
            getRouterSetting(commandStr, GET_LOGOPT);
            getRouterSetting(commandStr, GET_TRIGGEREVENTHISTORY);
        }
        if (mFeatures.contains(ID_24G)) {
            getRouterSetting(commandStr, GET_WIRELESS_PWD);
        }
        if (mFeatures.contains(ID_5G)) {
            getRouterSetting(commandStr, GET_WIRELESS_5G_PWD);
        }

        if (mFeatures.contains(ID_WAN)) {
            getRouterSetting(commandStr, GET_INTERNET);
            getRouterSetting(commandStr, GET_ADMIN);
            getRouterSetting(commandStr, GET_DNSQUERY);
        }
        if (routerHandler != null) {
            routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.CONNECT_SUCCESS));
        }
        L.d(logTag, "getRouterSettingsByAddress", "----------send CONNECT_SUCCESS msg");
    }


    /**
     * Fetches one page, turns the reply into a string, routes it by configType to the matching
     * RouterSettings parser, and then updates the batch counters. Parse success drives both saving
     * and error reporting.
     */
    private void getRouterSetting(String commandStr, String configType) {

        String strRsp = "";
        boolean isSuccess = false;
        try {
            // Counted before sending, so a request that later fails still widens the gap between
            // the two counters.
            requestCounter++;
            // The URL is the base command string followed by the page name, for example the base
            // path plus "get_Network.asp".
            Object result = sendCommand(commandStr + configType, null, null, METHOD_GET);
            if (result != null && result instanceof String) {
                strRsp = (String) result;
            } else if (result != null && result instanceof byte[]) {
                // byte[] replies are decoded with the platform default charset.
                strRsp = new String((byte[]) result);
            } else if (result != null) {
                strRsp = getTextString();
            }

            // An empty reply falls back to the text held by the connection object after the
            // request.
            if (strRsp != null && strRsp.equals("")) {
                strRsp = getTextString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.e(logTag, "getRouterSetting", e.getMessage());
        }
        // strRsp can only be null here if getTextString returned null. A second read is tried. If
        // that is still empty, ROUTER_ERROR is sent and the method returns. requestCounter was
        // already incremented, so the counts cannot match again in this batch and no later page
        // saves.
        if (strRsp == null) {

            strRsp = getTextString();
            if (strRsp == null || strRsp.equals("")) {
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
                return;
            }
        }


        L.i(logTag, "getRouterSetting", "configType = " + configType);
        L.i(logTag, "getRouterSetting", "strRsp length = " + strRsp.length());
        try {

            // Matching is by exact string equality against the constants. A configType that
            // matches none of them leaves isSuccess false and ends in ROUTER_API_CHANGE below.
            if (GET_NETWORK.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateNetwork(strRsp);
                L.i(logTag, "getRouterSetting", "GET_NETWORK isSuccess1 = " + isSuccess);
            } else if (GET_INTERNET.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateInternet(strRsp);
                L.i(logTag, "getRouterSetting", "GET_INTERNET isSuccess2 = " + isSuccess);
            } else if (GET_WIRELESS_PWD.equals(configType)) {
                // re-decode the latin-1 read response as UTF-8
                try {
                    // Each char is turned back into its original byte through ISO-8859-1, and the
                    // bytes are decoded again as UTF-8. For example, the two chars 0xC3 0xA9
                    // become "é".
                    strRsp = new String(strRsp.getBytes("iso-8859-1"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    L.e(logTag, "getRouterSetting", e.getMessage());
                }
                isSuccess = RouterSettings.Instance().updateWireless(strRsp, mDevModel);
                L.i(logTag, "getRouterSetting", "GET_WIRELESS_PWD isSuccess3 = " + isSuccess);
            } else if (GET_WIRELESS_5G_PWD.equals(configType)) {
                try {
                    strRsp = new String(strRsp.getBytes("iso-8859-1"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    L.e(logTag, "getRouterSetting", e.getMessage());
                }
                isSuccess = RouterSettings.Instance().updateWireless5g(strRsp, mDevModel);
                L.i(logTag, "getRouterSetting", "GET_WIRELESS_5G_PWD isSuccess4 = " + isSuccess);
            } else if (GET_DHCPCLIENT.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateDhcpClients(strRsp);
                L.i(logTag, "getRouterSetting", "GET_DHCPCLIENT isSuccess5 = " + isSuccess);
            } else if (GET_ADMIN.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateAdmin(strRsp);
                L.i(logTag, "getRouterSetting", "GET_ADMIN isSuccess6 = " + isSuccess);
            } else if (GET_MACFILTER.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateMacFilter(strRsp);
                L.i(logTag, "getRouterSetting", "GET_MACFILTER isSuccess7 = " + isSuccess);
            } else if (GET_WLANACL.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateWlanAcl(strRsp);
                L.i(logTag, "getRouterSetting", "GET_WLANACL isSuccess8 = " + isSuccess);
            } else if (GET_EMAIL.equals(configType) || GET_EMAIL_PWD.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateEmail(strRsp);
                L.i(logTag, "getRouterSetting", "GET_EMAIL/GET_EMAIL_PWD isSuccess9 = " + isSuccess);
            } else if (GET_LOGOPT.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateLogOpt(strRsp);
                L.i(logTag, "getRouterSetting", "GET_LOGOPT isSuccess10 = " + isSuccess);
            } else if (GET_DNSQUERY.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateDnsQuery(strRsp);
                L.i(logTag, "getRouterSetting", "GET_DNSQUERY isSuccess11 = " + isSuccess);
            } else if (GET_TRIGGEREVENTHISTORY.equals(configType)) {
                isSuccess = RouterSettings.Instance().updateTriggedEventHistory(strRsp, mDevModel);
                L.i(logTag, "getRouterSetting", "GET_TRIGGEREVENTHISTORY isSuccess12 = " + isSuccess);
            }
        } catch (Exception e) {
            e.printStackTrace();
            L.e(logTag, "getRouterSetting", e.getMessage());
            if (routerHandler != null) {
                routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
            }
        }

        // With three pages that all parse, the counts match after each one (1/1, 2/2, 3/3), so
        // settings are cleared and saved three times. If page 2 fails, page 3 leaves 3 requests
        // against 2 responses and does not save.
        if (isSuccess) {
            responseCounter++;
            L.i(logTag, "getRouterSetting", "responseCounter = " + responseCounter);

            // The comparison is made while holding locker. A mismatch returns before saving.
            synchronized (locker) {
                if (responseCounter != requestCounter) {
                    return;
                }
            }
            // Change flags are cleared before persisting, so freshly fetched values are not
            // reported as local edits.
            RouterSettings.Instance().clearSettingsChanged();
            RouterSettings.Instance().saveSettings();

        } else {
            L.d(logTag, "getRouterSetting", "onSuccess->routerError");
            if (routerHandler != null) {
                routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_API_CHANGE));
            }
        }

    }


    /**
     * Strips every tab, carriage return and line feed. For example, "a\r\nb\t" becomes "ab", and
     * null gives null.
     */
    private String removeEscapeCharacter(String data) {
        if (data == null) return null;
        return data.replace("\t", "")
                .replace("\r", "")
                .replace("\n", "");
    }

    /**
     * Only with the WAN feature. It re-reads the internet page without logging in first.
     * ROUTER_SPEED_REFRESHED is sent whenever the reply is non-empty, even if updateInternet
     * returned false.
     */
    public void refreshSpeed() {
        new Thread() {
            @Override
            public void run() {
                if (mFeatures.contains(ID_WAN)) {
                    String result = performRequestForRouter("/mydlink/" + GET_INTERNET);
                    if (!TextUtils.isEmpty(result)) {
                        RouterSettings.Instance().updateInternet(result);
                        if (routerHandler != null) {
                            routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_SPEED_REFRESHED));
                        }
                    }
                }
            }
        }.start();
    }


    /**
     * Runs on the caller's thread. It returns "" when login fails or the LAN feature is absent.
     * Otherwise it returns the raw reply of the email form post, with 60000 passed as the timeout
     * argument.
     */
    public String sendTestMail() {
        String commandStr = genCommandString("");
        L.i(logTag, "sendTestMail", "commandStr:" + commandStr);
        HashMap<String, String> map = new HashMap<String, String>();
        String result = "";
        if (isLogin()) {
            if (mFeatures.contains(ID_LAN)) {
                RouterSettings.Instance().getTestEmailNameValuePair(map);
                result = RouterPostHelper.doPost(commandStr + "/goform/form_emailsetting", map, 60000);

                // A "timeout" reply is only logged and is still returned to the caller.
                if (result.equals("timeout")) {
                    L.d(logTag, "sendTestMail", "sendTestEmailByUrl->timeout");
                }
            }

        }

        return result;

    }

    public void reboot() {
        requestForReboot(false);
    }

    public void saveAndReboot() {
        requestForReboot(true);
    }

    /**
     * When isSave is true, every changed settings group is posted first, and the change flags are
     * cleared and saved only if all of those posts succeeded. The apply post is made only with the
     * LAN feature and only while isSuccess holds. Its reply is logged but not checked, so the
     * return value reflects the saving step alone. Without LAN the result is always false.
     */
    public boolean requestForReboot(boolean isSave) {
        String commandStr = genCommandString("");
        L.i(logTag, "requestForReboot", "commandStr:" + commandStr);
        HashMap<String, String> map = new HashMap<String, String>();
        // Starts true, so a plain reboot (isSave false) with LAN returns true once the apply post
        // has been sent.
        boolean isSuccess = true;
        if (isSave) {
            isSuccess &= saveSettings(commandStr);
            if (isSuccess) {
                RouterSettings.Instance().clearSettingsChanged();
                RouterSettings.Instance().saveSettings();
            }
        }
        if (mFeatures.contains(ID_LAN)) {


            if (isSuccess) {
                RouterSettings.Instance().getSaveAndRebootNameValuePair(map);
                String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_apply", map);

                L.i(logTag, "requestForReboot", "postResult = " + postResult);
                // Cleared again after the apply post, whether or not isSave was set.
                RouterSettings.Instance().clearSettingsChanged();
            } else {

                L.i(logTag, "requestForReboot", "requestForReboot->routerError");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        } else {
            // Forces the result to false when the LAN feature is missing, even if saving
            // succeeded.
            isSuccess &= false;
        }

        return isSuccess;
    }

    /**
     * Posts each settings group whose changed flag is set and whose feature is present, in a fixed
     * order. The result is the AND of every post's "contains ok" test, so one failed group makes
     * it false while the remaining groups are still posted. For example, if network replies "ok"
     * and wireless replies "timeout", the result is false, one ROUTER_ERROR is sent, and the later
     * groups are still tried.
     */
    private boolean saveSettings(String commandStr) {


        HashMap<String, String> map = new HashMap<String, String>();
        boolean isSuccess = true;
        // Network settings are gated on the WAN feature, not LAN.
        if (RouterSettings.Instance().getNetworkChanged() && mFeatures.contains(ID_WAN)) {
            RouterSettings.Instance().getNetworkNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_network", map);

            isSuccess &= postResult.contains("ok");
            L.i(logTag, "saveSettings", "  config network :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            // Only a reply of exactly "timeout" sends ROUTER_ERROR. Other non-"ok" replies lower
            // isSuccess silently.
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->networkChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }

            }
        }

        if (RouterSettings.Instance().getWirelessChanged() && mFeatures.contains(ID_24G)) {
            RouterSettings.Instance().getWirelessNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_wireless", map);
            isSuccess &= postResult.contains("ok");
            L.i(logTag, "saveSettings", "  config wireless :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->wirelessChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.Instance().getWireless5gChanged() && mFeatures.contains(ID_5G)) {
            RouterSettings.Instance().getWireless5gNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_wireless_5g", map);
            isSuccess &= postResult.contains("ok");
            L.i(logTag, "saveSettings", "  config wireless 5g :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->wireless5gChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.Instance().getMacFliterChanged() && mFeatures.contains(ID_LAN)) {
            RouterSettings.Instance().getMacFilterNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_macfilter", map);
            isSuccess &= postResult.contains("ok");
            L.i(logTag, "saveSettings", "  config macfilter :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->macFilterChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.Instance().getWlanAclChanged() && mFeatures.contains(ID_LAN)) {
            RouterSettings.Instance().getWlanAclNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_wlan_acl", map);
            isSuccess &= postResult.contains("ok");
            L.i(logTag, "saveSettings", "  config wlanacl :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->wlanAlcChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.Instance().getAdminChanged() && mFeatures.contains(ID_WAN)) {
            RouterSettings.Instance().getAdminNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_admin", map);
            isSuccess &= postResult.contains("ok");
            L.i(logTag, "saveSettings", "  config admin :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->adminChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }

        // Port forwarding is the only group posted without a feature check.
        if (RouterSettings.Instance().getPortForwardingChanged()) {
            RouterSettings.Instance().getPortForwardingNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_portforwarding", map);
            isSuccess &= postResult.contains("ok");
            L.i(logTag, "saveSettings", "  config portforwarding :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->portForwardingChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.Instance().getEmailChanged() && mFeatures.contains(ID_LAN)) {
            RouterSettings.Instance().getEmailNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_emailsetting", map);
            isSuccess &= postResult.contains("ok");
            L.i(logTag, "saveSettings", "  config email :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->emailChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }

        if (RouterSettings.Instance().getLogOptChanged() && mFeatures.contains(ID_LAN)) {
            RouterSettings.Instance().getLogOptNameValuePair(map);
            String postResult = RouterPostHelper.doPost(commandStr + "/goform/form_mydlink_log_opt", map);
            isSuccess &= postResult.contains("ok");
            L.d(logTag, "saveSettings", "  config logopt :postResult = " + postResult + " ,isSuccess = " + isSuccess);
            if (postResult.equals("timeout")) {
                L.d(logTag, "saveSettings", "saveSettings->logOptChanged");
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
                }
            }
        }
        // Returns true when no group was flagged as changed.
        return isSuccess;

    }


    /**
     * GETs the URL built by genCommandString and returns its text. It uses getTextString when the
     * reply is null, not a String, or empty. An exception sends ROUTER_ERROR and returns whatever
     * result held at that point, usually "".
     */
    private String performRequestForRouter(String urlStr) {
        String commandStr = genCommandString(urlStr);
        L.i(logTag, "performRequestForRouter", "commandStr:" + commandStr);
        String result = "";
        try {
            Object temp = sendCommand(commandStr, null, null, METHOD_GET);
            if (temp != null && temp instanceof String) {
                result = (String) temp;
            } else if (temp == null) {
                result = getTextString();
            } else if (!(temp instanceof String)) {
                result = getTextString();
            }
            if (result.equals("")) {
                result = getTextString();
            }
            L.i(logTag, "performRequestForRouter", "----------performRequestForRouter commandStr = " + commandStr + "     -----result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(logTag, "getRouterSetting", e.getMessage());
            if (routerHandler != null) {
                routerHandler.sendMessage(routerHandler.obtainMessage(0, RouterMsg.ROUTER_ERROR));
            }

        }
        return result;
    }


    /**
     * The POST counterpart of performRequestForRouter, used only for login. Exceptions are logged
     * without any handler message. The result can be null if getTextString returns null, which
     * isLogin checks for.
     */
    private String performPostWithParams(String urlStr, HashMap<String, String> map) {
        String commandStr = genCommandString(urlStr);
        L.i(logTag, "performRequestForRouter", "commandStr:" + commandStr);
        String result = "";
        try {
            Object temp = sendCommand(commandStr, map, null, METHOD_POST);
            if (temp != null && temp instanceof String) {
                result = (String) temp;
            } else if (temp == null) {
                result = getTextString();
            } else if (!(temp instanceof String)) {
                result = getTextString();
            }
            if (result != null && result.equals("")) {
                result = getTextString();
            }
            L.d(logTag, "performPostWithParams", "----------isLogin result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
            L.e(logTag, "performPostWithParams", e.getMessage());
        }
        return result;
    }


    /**
     * Replaces the receiver for every later message. Passing null silences all of them.
     */
    public void setRouterHandler(Handler routerHandler) {
        this.routerHandler = routerHandler;
    }

    /**
     * Re-reads the DNS query page on a new thread without logging in first. The parser is fed even
     * an empty reply. requestCode is sent as Message.what so the receiver can match the reply to
     * its request.
     */
    public void queryHistory(final int requestCode) {
        new Thread() {
            @Override
            public void run() {
                String result = performRequestForRouter("/mydlink/" + GET_DNSQUERY);
                RouterSettings.Instance().updateDnsQuery(result);
                if (routerHandler != null) {
                    routerHandler.sendMessage(routerHandler.obtainMessage(requestCode, RouterMsg.ROUTER_HISTORY_REFRESH));
                }
            }
        }.start();
    }
}
