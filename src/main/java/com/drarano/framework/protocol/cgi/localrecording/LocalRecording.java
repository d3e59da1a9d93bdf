/*
 * Sends local-recording commands to a device over HTTP and hands each outcome back to a
 * caller-supplied listener. Public methods build either a path with query, sent by GET, or a form
 * map, sent by POST, and pass it to sendCommand. sendCommand numbers the command, records it in
 * the shared mCmdAry list and starts a worker thread. When a command needs the login cookie and
 * none is stored for its device number, a form login is sent first under the same number, and the
 * held command is replayed once keepCookie has stored the cookie in mHeader. An "unauthorized"
 * reply triggers the same login-and-replay, and each command is replayed at most once. Each worker
 * parses the reply, removes the record and posts a LocalRecordingInfo through mLRHandle, so the
 * listener runs on that Handler's thread.
 */
package com.drarano.framework.protocol.cgi.localrecording;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.drarano.framework.protocol.common.BaseHttpURLConnEx;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocalRecording extends BaseHttpURLConnEx
{
	//>>  Tag string start
	public static String TAG_NAME = "name";
	/**
	 * Keys used in query strings, form parameters and parsed JSON replies; TAG_DATA is also the
	 * key under which the workers place reply text, cookies or images in the result map.
	 */
	public static String TAG_PASSWORD = "password";
	public static String TAG_MODE = "mode";
	public static String TAG_ENABLE = "enable";
	public static String TAG_LOGINNAME = "login_n";
	public static String TAG_LOGIPASS = "login_pass";
	public static String TAG_ACCESS_TOKEN = "access_token";
	public static String TAG_UID = "UID";
	public static String TAG_HEADER = "header";
	public static String TAG_URL = "url";
	public static String TAG_DATA = "data";
    public static String TAG_NO = "no";
    public static String TAG_TRIGGER = "trigger";
    public static String TAG_TARGER = "target";
    public static String TAG_TIMEFROM = "time-from";
    public static String TAG_TIMETO = "time-to";
    public static String TAG_TIME = "time";
    public static String TAG_CLIPID = "clip-id";
    public static String TAG_EVENT_BEGIN = "event-begin";
    public static String TAG_EVENT_END = "event-end";
    public static String TAG_EVENTTYPE = "event-type";
    public static String TAG_CLIP_BEGIN = "clip-begin";
    public static String TAG_CLIP_END = "clip-end";
    public static String TAG_OVERWRITE = "overwrite";
    public static String TAG_ACCOUNT = "account";
    public static String TAG_VPROFILE = "vprofile";
    public static String TAG_FILENAME = "file-name";
    public static String TAG_STATUS = "status";
    public static String TAG_TOTAL = "total";
    public static String TAG_FREE = "free";
    public static String TAG_VOLUMEPATH = "volume-path";
    public static String TAG_THRESHOLD = "threshold";
    public static String TAG_TIMESTAMP = "timestamp";
    public static String TAG_NEWNAME = "new-name";
    public static String TAG_GAP = "gap";
    public static String TAG_PERIOD = "period";
    public static String TAG_MAC = "mac";
    public static String TAG_ERRORCODE = "error_code";
    public static String TAG_IP = "ip";
    public static String TAG_MYDLINKNO = "mydlinkno";
    public static String TAG_DURATION = "duration";
    public static String TAG_DAY = "day";
    public static String TAG_POLICY = "policy";
	//>>  Tag string end

	//>>  URL path start
    public static final String DOWNLOAD_EVENTCLIP = "/localrecording/downloadeventclip";
    /**
     * Endpoint paths, also used as command names in LocalRecordingInfo; GET_PREIMAGE and
     * FORM_LOGIN are matched by reference in the workers, so callers must pass these constants
     * rather than equal strings.
     */
    public static final String GET_PREIMAGE = "/localrecording/preimage";
    public static final String CREAT_CLIP = "/localrecording/createclip";
    public static final String DELETE_CLIP = "/localrecording/deleteclip";
    public static final String RENAME_CLIP = "/localrecording/renameclip";
    public static final String GET_CLIPSTATUS = "/localrecording/clipstatus";
    public static final String UPLOAD_CLIP = "/localrecording/uploadclip";
    public static final String SET_EVENTNOTIFY = "/localrecording/eventnotify";
    public static final String INIT_MAPPING = "/localrecording/initmapping";
    public static final String UNBIND_MAPPING = "/localrecording/unbindmapping";
    public static final String SET_THRESHOLD = "/localrecording/setthreshold";
    public static final String QUERY_THRESHOLD = "/localrecording/querythreshold";
    public static final String QUERY_BOARDING = "/localrecording/qsboarding";
    public static final String QUERY_RECORD_RANGE = "/localrecording/getrecordrange";
    public static final String GET_PLAYLIST = "/localrecording/getplaylist.m3u8";
    public static final String QUERY_STARTTIME = "/localrecording/querystarttime";
    public static final String QUERY_EVENT = "/localrecording/queryevent";
    public static final String QUERY_TIMERANGE = "/localrecording/querytimerange";
    public static final String FORM_LOGIN = "/localrecording/form_login";
    public static final String QUERY_LIST = "/localrecording/querylist";
    public static final String QUERY_USEDTIME = "/localrecording/queryusedtime";
    public static final String AUTO_DISCOVER = "/localrecording/autodiscover.cgi";
    public static final String SET_LOCALRECORDING_CONFIG = "/localrecording/setconf.cgi";
    public static final String GET_LOCALRECORDING_CONFIG = "/localrecording/queryconf.cgi";
    public static final String LOCK_PROFILE = "/localrecording/lockprofile.cgi";
    public static final String UNLOCK_PROFILE = "/localrecording/unlockprofile.cgi";
    public static final String UNBIND_SETTING = "/localrecording/unbindsetting.cgi";
    public static final String GET_UNBIND_MAPPING ="/localrecording/getunbindmapping";
	//>>  URL path end

	//>>  Value string start
    public static String STR_OK = "ok";
    /**
     * checkResult treats a string result equal to STR_FAIL, ignoring case, as failure; the login
     * branch fills TAG_RESULT with STR_SUCCESS or STR_FAIL.
     */
    public static String STR_FAIL = "fail";
    public static String STR_SUCCESS = "success";
    public static String TAG_RESULT = "result";
    public static final String ERR_600 = "600";
	//>>  Value string end

	/////////

	public interface  OnLocalRecordingListener
	{
		/**
		 * For commands sent through sendCommand this runs on the Handler's thread, while
		 * getPlayListInfo calls it directly on the caller's thread.
		 */
		public void OnRecvLocalRecording(LocalRecordingInfo info);
	}


	/////////

	private static class LRRecvInfoEx
	{
		/**
		 * Pairs a finished command's result with the listener that asked for it, so one Handler
		 * can dispatch the results of all commands.
		 */
		public LocalRecordingInfo mInfo;
		public OnLocalRecordingListener onRecvListener;
	}

	/**
	 * Created lazily by getInstance; the constructor is private.
	 */
	private static LocalRecording mInstance;
	/**
	 * Handler() with no Looper argument binds to the thread that constructs this instance, which
	 * is the first caller of getInstance; that thread needs a Looper, and all worker results are
	 * delivered on it.
	 */
	private LocalRecordingHandle mLRHandle = new LocalRecordingHandle();
	/**
	 * One map per pending command with keys index, mydlinkno, command, data, listener, addcookie
	 * and type; sendCommand adds entries and delKeepCommand removes them when a worker reports.
	 */
	private static List<HashMap<String, Object>> mCmdAry;
	/**
	 * Login cookie per device number, keyed STR_COOKIE plus the number, e.g. "Cookie0" for number
	 * 0; filled by keepCookie and read whenever a command needs the cookie.
	 */
	protected static HashMap<String, String> mHeader;
	/**
	 * type value for a command already sent with its final headers and waiting for its reply.
	 */
	private int nWaitResponse = 1;
	/**
	 * type value for a command held back until a login stores a cookie; resendCmd replays only
	 * commands in this state.
	 */
	private int nWaitCookie = 2;
	/**
	 * type value for a command that has been replayed once; resendCmd and relogin both refuse it,
	 * which caps each command at one replay.
	 */
	private int nWaitRetry = 3;
	/**
	 * Device number that every public command uses to pick its cookie in mHeader; 0 until
	 * setMydlinkno is called.
	 */
	private int mMyNO = 0;
	private String STR_COOKIE = "Cookie";

	/**
	 * Last command number handed out; sendCommand increments it before use, so numbers start at 1
	 * and 0 stays free for getPlayListInfo's direct result.
	 */
	private int nCmdIndex = 0;

	private LocalRecording()
	{
		setTimeout(30000); //30 sec
		TAG = "LocalRecording";
	}

	public void setMydlinkno(int  mydlinkno)
	{
		// Affects only commands sent after this call; pending commands keep the number recorded in
		// mCmdAry.
		mMyNO = mydlinkno;
	}

	public static LocalRecording getInstance()
	{
		// Only the first call creates the shared list and cookie map, so later calls see the
		// cookies and pending commands left by earlier ones.
		if (mInstance == null)
		{
			mInstance = new LocalRecording();
			mCmdAry = new ArrayList<HashMap<String, Object>>();
			mHeader = new HashMap<String, String>();
		}
		return mInstance;
	}

	/////////

	class LocalRecordingHandle extends Handler
	{
		/**
		 * msg.what carries the command number; messages whose obj is not LRRecvInfoEx reach only
		 * the base call.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.obj instanceof LRRecvInfoEx)
			{
				LRRecvInfoEx info = (LRRecvInfoEx)msg.obj;
				if (info.onRecvListener != null)
				{
					info.onRecvListener.OnRecvLocalRecording(info.mInfo);
				}
			}

			super.handleMessage(msg);
		}

	}

	/////////

	private HashMap<String, String> getLoginParameter()
	{
		// Form fields for FORM_LOGIN: login_n and login_pass, filled from getDeviceAccount and
		// getDevicePassword.
		HashMap<String, String> parameter = new HashMap<String, String>();

		String account = getDeviceAccount();
		String password = getDevicePassword();
		
		parameter.put(TAG_LOGINNAME, account);
		parameter.put(TAG_LOGIPASS, password);

		return parameter;
	}

    /**
     * Builds a playlist URL and headers without any network call and reports them at once, on the
     * caller's thread, with command number 0 and command "m3u8". TAG_NO, TAG_TRIGGER and
     * TAG_TARGER must all be present in p, since each value is dereferenced; the cookie stored for
     * mMyNO goes into both the access_token query value and the uid cookie header.
     */
    public void getPlayListInfo(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = GET_PLAYLIST;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        // The query is still empty here, so no separator goes before the first pair; every query
        // builder below repeats this pattern.
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Trigger
        valueObj = p.get(TAG_TRIGGER);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TRIGGER + "=" + valueObj.toString();
        //Target
        valueObj = p.get(TAG_TARGER);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TARGER + "=" + valueObj.toString();

        ////////

        String cmd = "m3u8";
        String auth = getAuth();
        String header = mHeader.get(STR_COOKIE + mMyNO);
        // Example: no=1, trigger=0, target=2 with stored cookie abc gives
        // no=1&trigger=0&target=2&access_token=abc.
        query += "&" + TAG_ACCESS_TOKEN + "=" + header;

        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        HashMap<String, String> headerParam = new HashMap<String, String>();
        headerParam.put("Authorization", "Basic " + auth);
        headerParam.put(STR_COOKIE, "uid=" + header);
        // TAG_HEADER holds the Authorization and Cookie headers, and TAG_URL holds the full
        // address from genCommandString.
        HashMap<String, Object> jsonObj = new HashMap<String, Object>();
        jsonObj.put(TAG_HEADER, headerParam);
        jsonObj.put(TAG_URL, genCommandString(commandStr));
        // Success is reported without contacting the device.
        LocalRecordingInfo info = new LocalRecordingInfo(true, 0, cmd, jsonObj);
        if(onRecvListener!=null)
        {
            onRecvListener.OnRecvLocalRecording(info);
        }
    }

    /**
     * Sent without a cookie as an ordinary command. Once the cookie is kept, resendCmd finds
     * nothing held, so the listener receives success with the cookie in TAG_DATA, or failure with
     * error code 211.
     */
    public int login(OnLocalRecordingListener onRecvListener)
	{
		int nCMDIndex = 0;
		HashMap<String, String> parameter = getLoginParameter();
		nCMDIndex = sendCommand(mMyNO, FORM_LOGIN, parameter, onRecvListener, false);
		return nCMDIndex;
	}

    /**
     * Same query as getPlayListInfo, but actually sent by GET with the cookie header. Passing the
     * full path as a String selects the GET branch of sendCommand, and a reply containing #EXTM3U
     * comes back as text in TAG_DATA.
     */
    public int getPlayList(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = GET_PLAYLIST;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Trigger
        valueObj = p.get(TAG_TRIGGER);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TRIGGER + "=" + valueObj.toString();
        //Target
        valueObj = p.get(TAG_TARGER);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TARGER + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        // GET_PLAYLIST is the command name the listener sees; commandStr is the path actually
        // requested.
        int nCMDIndex = sendCommand(mMyNO, GET_PLAYLIST, commandStr, onRecvListener, true);
        return nCMDIndex;
    }

    /**
     * GET with no and trigger; both keys must be present in p.
     */
    public int queryStartTime(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = QUERY_STARTTIME;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Trigger
        valueObj = p.get(TAG_TRIGGER);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TRIGGER + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        int nCMDIndex = sendCommand(mMyNO, QUERY_STARTTIME, commandStr, onRecvListener, true);
        return nCMDIndex;
    }
	
	/**
	 * GET with no, time-from and time-to, all three required; only a JSON-object reply is parsed
	 * into maps.
	 */
	public int queryEvent(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
	{
		String commandStr = QUERY_EVENT;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Time-from
        valueObj = p.get(TAG_TIMEFROM);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TIMEFROM + "=" + valueObj.toString();
        //Time-to
        valueObj = p.get(TAG_TIMETO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TIMETO + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

		int nCMDIndex = sendCommand(mMyNO, QUERY_EVENT, commandStr, onRecvListener, true);
		return  nCMDIndex;
	}
	
	/**
	 * Same three required parameters as queryEvent, sent to the time-range endpoint.
	 */
	public int queryTimeRange(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
	{
		String commandStr = QUERY_TIMERANGE;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Time-from
        valueObj = p.get(TAG_TIMEFROM);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TIMEFROM + "=" + valueObj.toString();
        //Time-to
        valueObj = p.get(TAG_TIMETO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TIMETO + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

		int nCMDIndex = sendCommand(mMyNO, QUERY_TIMERANGE, commandStr, onRecvListener, true);
		return  nCMDIndex;
	}

    /**
     * GET with no and time. Because the command name is GET_PREIMAGE, performGetRequest decodes
     * non-JSON reply bytes into a Bitmap under TAG_DATA.
     */
    public int getPreimage(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = GET_PREIMAGE;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Time
        valueObj = p.get(TAG_TIME);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TIME + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        int nCMDIndex = sendCommand(mMyNO, GET_PREIMAGE, commandStr, onRecvListener, true);
        return nCMDIndex;
    }
	
	/**
	 * GET with only no.
	 */
	public int queryList(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
	{
		String commandStr = QUERY_LIST;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

		int nCMDIndex = sendCommand(mMyNO, QUERY_LIST, commandStr, onRecvListener, true);
		return  nCMDIndex;
	}

    public int queryUsedTime(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = QUERY_USEDTIME;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        int nCMDIndex = sendCommand(mMyNO, QUERY_USEDTIME, commandStr, onRecvListener, true);
        return  nCMDIndex;
    }

    /**
     * p is sent unchanged as POST form fields with the cookie; its keys are not checked here.
     */
    public int createClip(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        int nCMDIndex = sendCommand(mMyNO, CREAT_CLIP, p, onRecvListener, true);
        return nCMDIndex;
    }

    public int deleteClip(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        int nCMDIndex = sendCommand(mMyNO, DELETE_CLIP, p, onRecvListener, true);
        return nCMDIndex;
    }

    public int renameClip(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        int nCMDIndex = sendCommand(mMyNO, RENAME_CLIP, p, onRecvListener, true);
        return nCMDIndex;
    }

    /**
     * TAG_NO, TAG_CLIPID and TAG_STATUS are required, and status must parse as an integer,
     * otherwise Integer.valueOf throws on the caller's thread before anything is sent.
     */
    public int getClipStatus(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = GET_CLIPSTATUS;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Clip ID
        valueObj = p.get(TAG_CLIPID);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_CLIPID + "=" + valueObj.toString();
        //Status
        valueObj = p.get(TAG_STATUS);
        int status = Integer.valueOf(valueObj.toString());
        if(query.length() > 0)
        {
            query += "&";
        }
        // Only status 0 or 1 is forwarded; any other value is left out of the query.
        if (status == 0 || status == 1)
        {
            query += TAG_STATUS + "=" + valueObj.toString();
        }
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        int nCMDIndex = sendCommand(mMyNO, GET_CLIPSTATUS, commandStr, onRecvListener, true);
        return  nCMDIndex;
    }

    /**
     * GET with no, time-from, time-to and gap, all required.
     */
    public int queryBoarding(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = QUERY_BOARDING;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Time-from
        valueObj = p.get(TAG_TIMEFROM);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TIMEFROM + "=" + valueObj.toString();
        //Time-to
        valueObj = p.get(TAG_TIMETO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TIMETO + "=" + valueObj.toString();
        //Gap
        valueObj = p.get(TAG_GAP);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_GAP + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        int nCMDIndex = sendCommand(mMyNO, QUERY_BOARDING, commandStr, onRecvListener, true);
        return  nCMDIndex;
    }
	
	/**
	 * POSTs p with the cookie.
	 */
	public int uploadClip(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
	{
		int nCMDIndex = sendCommand(mMyNO, UPLOAD_CLIP, p, onRecvListener, true);
		return nCMDIndex;
	}

    public int setEventNotify(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        int nCMDIndex = sendCommand(mMyNO, SET_EVENTNOTIFY, p, onRecvListener, true);
        return nCMDIndex;
    }

	public int initMapping(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
	{
		int nCMDIndex = sendCommand(mMyNO, INIT_MAPPING, p, onRecvListener, true);
		return nCMDIndex;
	}

    /**
     * The threshold goes out as a GET query, not a form, even though it changes a setting.
     */
    public int setThreshold(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = SET_THRESHOLD;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Threshold
        valueObj = p.get(TAG_THRESHOLD);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_THRESHOLD + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        int nCMDIndex = sendCommand(mMyNO, SET_THRESHOLD, commandStr, onRecvListener, true);
        return  nCMDIndex;
    }

    public int queryThreshold(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = QUERY_THRESHOLD;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        int nCMDIndex = sendCommand(mMyNO, QUERY_THRESHOLD, commandStr, onRecvListener, true);
        return  nCMDIndex;
    }

    /**
     * GET with no and timestamp, both required.
     */
    public int downloadEventClip(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
    {
        String commandStr = DOWNLOAD_EVENTCLIP;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        //Timestamp
        valueObj = p.get(TAG_TIMESTAMP);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_TIMESTAMP + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

        int nCMDIndex = sendCommand(mMyNO, DOWNLOAD_EVENTCLIP, commandStr, onRecvListener, true);
        return  nCMDIndex;
    }
	
	public int unbindMapping(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
	{
		int nCMDIndex = sendCommand(mMyNO, UNBIND_MAPPING, p, onRecvListener, true);
		return nCMDIndex;
	}
	
	/**
	 * The path itself is the String parameter, so this is a GET with no query.
	 */
	public int getUnbindMapping(OnLocalRecordingListener p)
	{
		int nCMDIndex = sendCommand(mMyNO, GET_UNBIND_MAPPING, GET_UNBIND_MAPPING, p, true);
		return nCMDIndex;
	}

	/**
	 * GET with only no.
	 */
	public int QueryRecordRange(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
	{
		String commandStr = QUERY_RECORD_RANGE;
        String query = "";
        //No
        Object valueObj = p.get(TAG_NO);
        if(query.length() > 0)
        {
            query += "&";
        }
        query += TAG_NO + "=" + valueObj.toString();
        if(query.length() > 0)
        {
            commandStr += "?" + query;
        }

		int nCMDIndex = sendCommand(mMyNO, QUERY_RECORD_RANGE, commandStr, onRecvListener, true);
		return  nCMDIndex;
	}

    /**
     * POST with the single field mode=0 and no cookie, so it is never held for a login.
     */
    public  int getAutoDiscover(OnLocalRecordingListener p)
	{
        HashMap<String, String> parameter = new HashMap<String, String>();
        parameter.put(TAG_MODE, String.valueOf(0));
		int nCMDIndex = sendCommand(mMyNO, AUTO_DISCOVER, parameter, p, false);
		return  nCMDIndex;
	}

	/**
	 * Sent without the cookie; p becomes the form body.
	 */
	public int setLocalRecordingConfig(HashMap<String, String> p, OnLocalRecordingListener onRecvListener)
	{
		int nCMDIndex = sendCommand(mMyNO, SET_LOCALRECORDING_CONFIG, p, onRecvListener, false);
		return nCMDIndex;
	}
	
	public int getLocalRecordingConfig(OnLocalRecordingListener onRecvListener)
	{
		// GET with neither cookie nor query.
		int nCMDIndex = sendCommand(mMyNO, GET_LOCALRECORDING_CONFIG, GET_LOCALRECORDING_CONFIG, onRecvListener, false);
		return nCMDIndex;
	}

	/**
	 * POSTs p without the cookie.
	 */
	public int lockProfile(HashMap<String, String> p , OnLocalRecordingListener onRecvListener)
	{
        HashMap<String, String> parameter = new HashMap<String, String>();
        int nCMDIndex = sendCommand(mMyNO, LOCK_PROFILE, p, onRecvListener, false);
		return  nCMDIndex;
	}

	public int unlockProfile(HashMap<String, String> p , OnLocalRecordingListener onRecvListener)
	{
		int nCMDIndex = sendCommand(mMyNO, UNLOCK_PROFILE, p, onRecvListener, false);
		return nCMDIndex;
	}

    /**
     * A null parameter is not a String, so sendCommand takes the POST branch with a null form map.
     */
    public int unbindSetting(OnLocalRecordingListener onRecvListener)
    {
        int nCMDIndex = sendCommand(mMyNO, UNBIND_SETTING, null, onRecvListener, false);
        return nCMDIndex;
    }

	/**
	 * Runs one POST on a new thread and ends by posting a LocalRecordingInfo for cmdIndex to
	 * mLRHandle. It posts nothing when the reply started a login or replay, which will report
	 * later under the same number. headerParam is null for logins.
	 */
	private void performPostRequest(final int cmdIndex,
									final String commandStr,
									final HashMap<String, String> parameter,
									final OnLocalRecordingListener onRecvListener,
									final HashMap<String, String> headerParam)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				LocalRecordingInfo info = null;

				try
				{
					// With METHOD_POST the base-class call returns the reply as a String; any
					// exception jumps to the catch below, which reports failure.
					String gotresult = (String)sendCommand(commandStr, parameter, headerParam, METHOD_POST);

					HashMap<String, Object> resultMap = null;
					boolean bSuccess = true;

					// Reference comparison, true when the FORM_LOGIN constant itself was passed,
					// as sendCommand and relogin do.
					if (commandStr == FORM_LOGIN)
					{
						// keepCookie takes the part after the single ';' in the reply and stores
						// it for the command's device number; an empty result means the login
						// failed.
						String cookie = keepCookie(cmdIndex, gotresult);

						bSuccess = cookie != null && cookie.length() > 0;

						if (bSuccess)
						{
							// If this login was started for a held command, that command is
							// replayed now and its own worker reports, so this thread posts
							// nothing.
							if (resendCmd(cmdIndex))
                            {
                                return;
                            }

							resultMap = new  HashMap<String, Object>();
							resultMap.put(TAG_RESULT, STR_SUCCESS);
							resultMap.put(TAG_DATA, cookie);
						}
						else
						{
							resultMap = new  HashMap<String, Object>();
							resultMap.put(TAG_RESULT, STR_FAIL);
							// The failure is reported under the held command's name, since the
							// record under this number still holds that command.
							resultMap.put(TAG_ERRORCODE, "211");
						}
					}
					else
					{
						// null when the reply is not a JSON object, e.g. HTML, plain text, a JSON
						// array or an empty body.
						resultMap = parseJSONResult(gotresult);

						if (resultMap != null)
						{
							bSuccess = checkResult(resultMap);
						}
						else
						{
							// An unauthorized reply starts a fresh login under the same command
							// number; if relogin accepts, the replay reports later and this thread
							// stops.
							if (checkAuthFail(gotresult))
							{
								if (relogin(cmdIndex, onRecvListener))
                                {
                                    return;
                                }

								resultMap = new  HashMap<String, Object>();
								resultMap.put(TAG_DATA, gotresult);
							}
							else
							{
								resultMap = new  HashMap<String, Object>();
								resultMap.put(TAG_DATA, gotresult);
							}
							// For POST commands, any reply that is not a JSON object counts as
							// failure.
							bSuccess = false;
						}
					}

					// Removes the record, so later lookups under this number find nothing; returns
					// the command path, or an empty string if the record was already gone.
					String cmd = delKeepCommand(cmdIndex);

					info = new LocalRecordingInfo(bSuccess, cmdIndex, cmd, resultMap);
				}
				catch (Exception e)
				{
					// A failure still releases the record and carries the command name, with a
					// null result map.
					String key = delKeepCommand(cmdIndex);
					info = new LocalRecordingInfo(false, cmdIndex, key, null);

					LogError(key, e);
				}

				LRRecvInfoEx ie = new LRRecvInfoEx();
				ie.mInfo = info;
				ie.onRecvListener = onRecvListener;

				// msg.what is the command number; the Handler then calls the listener on its own
				// thread.
				mLRHandle.obtainMessage(cmdIndex, ie).sendToTarget();
			}
		}.start();
	}

	/**
	 * GET counterpart of performPostRequest; cmdStr is the command name that selects image
	 * decoding, and commandStr is the path with query actually requested.
	 */
	private void performGetRequest(final int cmdIndex,
								   final String cmdStr,
								   final String commandStr,
								   final OnLocalRecordingListener onRecvListener,
								   final HashMap<String, String> headerParam)
	{

		new Thread()
		{
			@Override
			public void run()
			{
				LocalRecordingInfo info = null;
				
				try
				{
					HashMap<String, Object> resultMap = null;
					boolean bSuccess = true;
					// With METHOD_GET the base-class call returns raw bytes, so binary replies
					// such as images keep their content.
					byte[] gotresult = (byte[])sendCommand(commandStr, null, headerParam, METHOD_GET);

					String resultString = "";

					if(gotresult != null)
					{
						// Decoded with the platform default charset, only for the text checks
						// below.
						resultString = new String(gotresult);
					}

					// Checks run in this order: JSON object, unauthorized text, playlist text,
					// preimage bytes, and finally anything else as failure.
					resultMap = parseJSONResult(resultString);

					if (resultMap != null)
					{
						bSuccess = checkResult(resultMap);
					}
					else
					{
						if (checkAuthFail(resultString))
						{
							if (relogin(cmdIndex, onRecvListener))
                            {
                                return;
                            }

							resultMap = new  HashMap<String, Object>();
							resultMap.put(TAG_DATA, resultString);
							bSuccess = false;
						}
						else if (checkM3U8(resultString))
						{
							// A playlist counts as success, with its text under TAG_DATA.
							resultMap = new  HashMap<String, Object>();
							resultMap.put(TAG_DATA, resultString);
						}
						else if (cmdStr == GET_PREIMAGE)
                        {
                            // Empty bytes, or bytes BitmapFactory cannot decode, give failure with
                            // a null result map.
                            if(gotresult.length > 0 )
                            {
                                Bitmap bitmap  = BitmapFactory.decodeByteArray(gotresult,0,gotresult.length);
                                if (bitmap == null)
                                {
                                    resultMap = null;
                                    bSuccess = false;
                                }
                                else
                                {
                                    resultMap = new HashMap<String, Object>();
                                    resultMap.put(TAG_DATA, bitmap);
                                }
                            }
                            else
                            {
                                resultMap = null;
                                bSuccess = false;
                            }
                        }
                        else
						{
							// Unrecognised text is returned under TAG_DATA and marked as failure.
							resultMap = new  HashMap<String, Object>();
							resultMap.put(TAG_DATA, resultString);
							bSuccess = false;
						}
					}

					String cmd = delKeepCommand(cmdIndex);

					info = new LocalRecordingInfo(bSuccess, cmdIndex, cmd, resultMap);
				}
				catch (Exception e)
				{
					String key = delKeepCommand(cmdIndex);
					info = new LocalRecordingInfo(false, cmdIndex, key, null);

					LogError(key, e);
				}
				
				LRRecvInfoEx ie = new LRRecvInfoEx();
				ie.mInfo = info;
				ie.onRecvListener = onRecvListener;

				mLRHandle.obtainMessage(cmdIndex, ie).sendToTarget();
			}
		}.start();
	}


	/////////

	private  HashMap<String, Object> parseJSONResult(String result)
	{
		// Returns the top-level object as a HashMap, or null for anything else, including parse
		// errors and empty input.
		HashMap<String, Object> jsonObj = null;
		Object resultobj = parserJSON(result);

		if (HashMap.class.isInstance(resultobj))
		{
			jsonObj = (HashMap)resultobj;
		}

		return jsonObj;
	}

	private boolean checkResult(HashMap<String, Object> jsonObj)
	{
		// Success unless TAG_RESULT is a string equal to fail ignoring case; e.g.
		// {"result":"FAIL"} fails, while {"result":0} or a reply with no result key succeeds.
		boolean bSuccess = true;
							
		if (jsonObj == null)
        {
            return false;
        }

		Object resultobj = jsonObj.get(TAG_RESULT);
									
		if(String.class.isInstance(resultobj))
		{
			if (resultobj.toString().toLowerCase().equals(STR_FAIL))
            {
                bSuccess = false;
            }
		}

		return bSuccess;
	}

	private String getLoginCookie(String cookie)
	{
		// Splits on ';' and keeps the second part only when there are exactly two parts, with line
		// breaks removed; e.g. "x;y\n" gives "y", while "x" or "x;y;z" gives "", which the caller
		// treats as a failed login.
		String uid = "";
		String[] cookieAry = cookie.split(";");

		if (cookieAry.length == 2)
		{
			uid = cookieAry[1].replaceAll("(\r\n|\n\r|\r|\n)", "");;
		}

		return uid;
	}

	private String getAuth()
	{
		// Account and password are joined by ':', encoded as UTF-8 and Base64-encoded without line
		// wrapping; e.g. "a:b" becomes "YTpi". On an encoding error the result is an empty string.
		String authstr = "";

		try
		{
			//calculate auth base
			String account = getDeviceAccount();
			String password = getDevicePassword();
			String strAuth = account + ":" + password;
			byte[] authBytes = strAuth.getBytes("UTF-8");
			authstr = Base64.encodeToString(authBytes, Base64.NO_WRAP);
		}
		catch (UnsupportedEncodingException e)
		{
			LogError("getAuth", e);
		}

		return authstr;
	}

	private Object parserJSON(String p)
	{
		// Only a JSON object at the top level is converted; arrays, scalars and malformed text
		// give null, and parse errors are logged rather than thrown.
		Object result = null;

		if (p == null || p.length() == 0)
        {
            return null;
        }

		try
		{
			Object json = new JSONTokener(p).nextValue();

			if (JSONObject.class.isInstance(json))
			{
				result = convertJSONtoObject(json);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			LogError("parserJSON", e);
		}

		return result;
	}

	private Object convertJSONtoObject(Object json)
	{
		// Recursive: objects become HashMaps, arrays become ArrayLists, and String, Integer, Long
		// and Boolean values pass through. Any other value, such as a floating-point number or
		// JSON null, becomes null in the result.
		Object obj = null;
		
		try
		{
			if(JSONArray.class.isInstance(json))
			{
				JSONArray jAry = (JSONArray)json;

				if(jAry == null)
                {
                    return null;
                }

				List<Object> ary = new ArrayList<Object>();
				int nCount = jAry.length();

				for(int nI = 0; nI < nCount; nI++)
				{
					Object value = jAry.get(nI);
					Object valueObj = convertJSONtoObject(value);
					ary.add(valueObj);
				}
				obj = ary;
			}
			else if (JSONObject.class.isInstance(json))
			{
				JSONObject jObj = (JSONObject)json;

				if (jObj == null)
                {
                    return null;
                }

				HashMap<String, Object> map = new HashMap<String, Object>();

				// names() returns null for an empty object, which leaves the map empty.
				JSONArray jAry = jObj.names();

				if (jAry != null)
				{
					int nLength = jAry.length();

					for (int nI = 0; nI < nLength; nI++)
					{
						Object keyObj = jAry.get(nI);
						if (String.class.isInstance(keyObj))
						{
							Object value = jObj.get(keyObj.toString());
							Object valueObj = convertJSONtoObject(value);
							map.put(keyObj.toString(), valueObj);
						}
					}
				}
				obj = map;
			}
			else if (String.class.isInstance(json))
			{
				String str = json.toString();
				obj = str;
			}
			else if (Integer.class.isInstance(json))
			{
				Integer number = Integer.valueOf(json.toString());
				obj = number;
			}
			else if (Long.class.isInstance(json))
			{
				Long number = (Long)json;
				obj = number;
			}
			else if (Boolean.class.isInstance(json))
			{
				Boolean b = Boolean.valueOf(json.toString());
				obj = b;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			LogError("convertJSONtoObject", e);
		}

		return obj;
	}

	private synchronized void keepCommand(HashMap<String, Object> cmdInfo)
	{
		// Adds the record only if none with the same index exists, so a duplicate number never
		// replaces an entry; the list is recreated if it was never set up.
		String key = cmdInfo.get("index").toString();
		HashMap<String, Object> value = getKeepCmd(Integer.valueOf(key));
		
		if (value == null)
		{
			if(mCmdAry == null)
            {
                mCmdAry = new ArrayList<HashMap<String, Object>>();
            }

			mCmdAry.add(cmdInfo);
		}
	}

	private synchronized String delKeepCommand(int key)
	{
		// Lookup and removal happen in one locked call; any exception is logged and yields an
		// empty command name.
		String cmd = "";

		try
		{
			HashMap<String, Object> value = getKeepCmd(key);
		
			if (value != null)
			{
				cmd = value.get("command").toString();
                mCmdAry.remove(value);
			}
		}
		catch (Exception e)
		{
			LogError("delKeepCommand", e);
		}

		return cmd;
	}

	/**
	 * Linear search by "index". The list is shared by the worker threads and the caller, so access
	 * is locked on this instance.
	 */
	private synchronized HashMap<String, Object> getKeepCmd(int key)
	{
		HashMap<String, Object> retVal = null;
		if (mCmdAry != null && mCmdAry.size() > 0)
		{
			int nCount = mCmdAry.size();
			for (int nI = 0; nI < nCount; nI++)
			{
				HashMap<String, Object> cmdInfo = mCmdAry.get(nI);
				int index = Integer.valueOf(cmdInfo.get("index").toString());
				if (index == key)
				{
					retVal = cmdInfo;
					break;
				}
			}
		}

		return retVal;
	}

	/**
	 * Numbers the command, records it in mCmdAry and starts its worker, returning the number that
	 * later appears in LocalRecordingInfo. A String parameter is a GET path with query; anything
	 * else is a POST form map. With bAddCookie set and no cookie stored for the device number, the
	 * command is held and a login goes out under the same number instead.
	 */
	private int sendCommand(int mydlinkno, String cmd, Object parameter, OnLocalRecordingListener onRecvListener, boolean bAddCookie)
	{
		nCmdIndex++;
		boolean isString = String.class.isInstance(parameter);

		HashMap<String, Object> cmdInfo = new HashMap<String, Object>();
		cmdInfo.put("index", nCmdIndex);
		cmdInfo.put("mydlinkno", mydlinkno);
		cmdInfo.put("command", cmd);
		cmdInfo.put("data", parameter);
		cmdInfo.put("listener", onRecvListener);

		if (bAddCookie)
        {
            cmdInfo.put("addcookie", 1);
        }
		else
		{
			cmdInfo.put("addcookie", 0);
		}

		// Read before branching; an empty string counts as no cookie.
		String header = mHeader.get(STR_COOKIE + mydlinkno);

		////////

		HashMap<String, String> headerParam = new HashMap<String, String>();
		// Authorization is added to every command, whether or not it also carries the cookie.
		String auth = getAuth();
		headerParam.put("Authorization", "Basic " + auth);

		if(bAddCookie)
		{
			if(header != null && header.length() > 0)
			{
				headerParam.put(STR_COOKIE, "uid=" + header);
			}
			else
			{
				// No cookie yet: log in first, the command is resent once the cookie arrives
				cmdInfo.put("type", nWaitCookie);
				// Recorded before the login starts, so the login worker can find it by number and
				// replay it.
				keepCommand(cmdInfo);
				HashMap<String, String> parameter1 = getLoginParameter();
				// The login itself is sent without headers.
				performPostRequest(nCmdIndex, FORM_LOGIN, parameter1, onRecvListener, null);

				return nCmdIndex;
			}
		}

		cmdInfo.put("type", nWaitResponse);
		// Recorded before the worker starts, so the worker can find it by number when the reply
		// arrives.
		keepCommand(cmdInfo);
		////////
		
		if (isString)
		{
			String commStr = parameter.toString();
			performGetRequest(nCmdIndex, cmd, commStr, onRecvListener, headerParam);
		}
		else
		{
			HashMap<String, String> hashMap = (HashMap<String, String>)parameter;
			performPostRequest(nCmdIndex, cmd, hashMap, onRecvListener, headerParam);
		}

		return nCmdIndex;
	}

	/**
	 * Stores the cookie under the device number recorded with this command, not under mMyNO, so a
	 * command keeps its own device's cookie even if mMyNO has changed since.
	 */
	private  String keepCookie(int cmdIndex, String cookie)
	{
		String uid = getLoginCookie(cookie);

		if (uid.length() > 0)
		{
			HashMap<String, Object> cmdInfo = getKeepCmd(cmdIndex);
			int mDlno = Integer.valueOf(cmdInfo.get("mydlinkno").toString());
			mHeader.put(STR_COOKIE + mDlno, uid);
		}

		return uid;
	}

	/**
	 * Case-insensitive substring test; e.g. "401 Unauthorized" matches.
	 */
	private boolean  checkAuthFail(String result)
	{
		boolean bSuccess = false;
		if (result.toLowerCase().indexOf("unauthorized") >= 0)
		{
			bSuccess = true;
		}

		return  bSuccess;
	}
	
	/**
	 * Case-sensitive substring test for the playlist header tag anywhere in the text.
	 */
	private boolean checkM3U8(String result)
	{
		return result.indexOf("#EXTM3U") >= 0;
	}

	/**
	 * Replays a held command after a login, rebuilding its headers with the newly stored cookie.
	 * Returns true only when a replay was started; it returns false when there is no record, the
	 * record is not waiting for a cookie, it was already replayed, or the cookie it needs is still
	 * missing.
	 */
	private boolean resendCmd(int cmdIndex)
	{
		boolean bSuccess = false;
		HashMap<String, Object> cmdInfo = getKeepCmd(cmdIndex);

		if (cmdInfo != null)
		{
			int nType = Integer.valueOf(cmdInfo.get("type").toString());

			if(nType == nWaitRetry)
            {
                return false;
            }

			if (nType == nWaitCookie)
			{
				int mydlinkno = Integer.valueOf(cmdInfo.get("mydlinkno").toString());
				String header = mHeader.get(STR_COOKIE + mydlinkno);
				int nAddCookie = Integer.valueOf(cmdInfo.get("addcookie").toString());
				boolean bAddCookie = nAddCookie == 1;

				////////

				HashMap<String, String> headerParam = new HashMap<String, String>();
				String auth = getAuth();
				headerParam.put("Authorization", "Basic " + auth);

				if (bAddCookie)
				{
					if (header == null || header.length() == 0)
                    {
                        return false;
                    }

					headerParam.put(STR_COOKIE, "uid=" + header);
				}

				// Set before the replay starts, so an auth failure on the replay cannot lead to a
				// second replay.
				cmdInfo.put("type", nWaitRetry);
				String command = cmdInfo.get("command").toString();
				Object param = cmdInfo.get("data");
				OnLocalRecordingListener listener = (OnLocalRecordingListener)cmdInfo.get("listener");

				// The stored data chooses GET or POST exactly as in sendCommand.
				if (String.class.isInstance(param))
				{
					String commStr = param.toString();
					performGetRequest(cmdIndex, command, commStr, listener, headerParam);
				}
				else
				{
					HashMap<String, String> parameter1 = (HashMap<String, String>)param;
					performPostRequest(cmdIndex, command, parameter1, listener, headerParam);
				}

				/////////

				bSuccess = true;
			}
		}

		return bSuccess;
	}

	/**
	 * Turns an auth failure into a new login under the same command number; switching the record
	 * to waiting for a cookie lets the login worker's resendCmd replay it. Refused when no record
	 * exists or the command was already replayed once.
	 */
	private boolean relogin(int cmdIndex, OnLocalRecordingListener onRecvListener)
	{
		HashMap<String, Object> cmdInfo = getKeepCmd(cmdIndex);
		boolean bSuccess = false;
							
		if (cmdInfo != null)
		{
			int nType = Integer.valueOf(cmdInfo.get("type").toString());

			if(nType == nWaitRetry)
            {
                return false;
            }

            /////

			bSuccess = true;
			cmdInfo.put("type", nWaitCookie);

			HashMap<String, String> parameter1 = getLoginParameter();
			performPostRequest(cmdIndex, FORM_LOGIN, parameter1, onRecvListener, null);
		}

		return bSuccess;
	}

}
