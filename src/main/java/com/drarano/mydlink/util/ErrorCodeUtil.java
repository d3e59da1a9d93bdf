/*
 * Error-code constants grouped by controller and stage, plus a formatter that renders six codes as
 * one hex string. Two mutable statics record the most recent error and sub-error. The statics are
 * public and unsynchronized, so any class can write them directly or through the accessors, and
 * the last write wins. Many constants in different groups, and some within one group, share a
 * value. A number only identifies a cause together with its controller and group.
 */
package com.drarano.mydlink.util;

public class ErrorCodeUtil {
	
    /**
     * Both start at 0, the same value as SUB_NONE, and nothing here resets them after a set.
     */
    public static int LastSubErrorCode=0;
    public static int LastErrorCode=0;
    
    /**
     * %X prints each int in uppercase hex without padding. For example, (1, 2, 0, 4, 0, 17) yields
     * " (1_2_0_4_0_11)" with its leading space. A negative value prints as eight hex digits in
     * two's complement, so -1 gives FFFFFFFF.
     */
    public static String getErrorCode(int controller,int localmode,int upnpmode,int relaymode,int subcontroller,int subcode) {
    	// All six codes as hex, separated by underscores
    	return String.format(" (%X_%X_%X_%X_%X_%X)", controller, localmode,upnpmode, relaymode, subcontroller, subcode);
    }
    
    //Error code prefix
    public static final int TT_LOCAL = 0x01;
    /**
     * TT_LOCAL, TT_UPNP and TT_RELAY are distinct bits and can be OR-ed into one mask. For
     * example, local plus relay is 0x05.
     */
    public static final int TT_UPNP = 0x02;
    public static final int TT_RELAY = 0x04;

    /**
     * Twelve single-bit flags run from 0x0001 to 0x0800, with DP_NONE as the empty mask, so any
     * set of them fits in one int. For example, DP_MAC | DP_LOCAL_IP is 0x0014.
     */
    public static final int DP_NONE            = 0x0000;
    public static final int DP_MYDLINK_NO      = 0x0001;
    public static final int DP_AUTH_KEY        = 0x0002;
    public static final int DP_MAC             = 0x0004;
    public static final int DP_CAPABILITY      = 0x0008;
    public static final int DP_LOCAL_IP        = 0x0010;
    public static final int DP_LOCAL_HTTP_PORT = 0x0020;
	public static final int DP_LOCAL_HTTPS_PORT = 0x0040;
	public static final int DP_EXTERNAL_IP      = 0x0080;
	public static final int DP_EXTERNAL_HTTP_PORT = 0x0100;
	public static final int DP_EXTERNAL_HTTPS_PORT = 0x0200;
	public static final int DP_EXTERNAL_LIVEVIEW_PORT = 0x0400;
    public static final int DP_EXTERNAL_PLAYBACK_PORT = 0x0800;
    public static final int CURRENT_VERSION = 1;
    
    //Login controller
    public static final int LOGIN_CONTROLLER = 1;
    
    //Tunnel controller				
    public static final int TUNNEL_CONTROLLER = 2;
    
    //NVR control controller
    public static final int NVR_CONTROLLER = 3;
    
    //Router control controller
    public static final int ROUTER_CONTROLLER = 4;
    
    //IPCam control controller
    public static final int IPCAM_CONTROLLER = 5;
    
    // IPCam controller
    public static final int EC_MSI_EVENT_CAM_VIDEO_DISCONNECTED = 1;
	/**
	 * Event codes restart at 1 in every group: camera runs 1 to 17, NVR 1 to 10, router 1 to 7,
	 * tunnel 1 to 10 and login 1 to 11. Only the controller value of 1 to 5 above separates, say,
	 * camera 3 from router 3.
	 */
	public static final int EC_MSI_EVENT_CAM_VIDEO_CONNECTING = 2;
	public static final int EC_MSI_EVENT_CAM_VIDEO_CONNECTED = 3;
	public static final int EC_MSI_EVENT_CAM_VIDEO_TIMEOUT = 4;
	public static final int EC_MSI_EVENT_CAM_VIDEO_ERROR = 5;
	public static final int EC_MSI_EVENT_CAM_AUDIO_DISCONNECTED = 6;
	public static final int EC_MSI_EVENT_CAM_AUDIO_CONNECTING = 7;
	public static final int EC_MSI_EVENT_CAM_AUDIO_CONNECTED = 8;
	public static final int EC_MSI_EVENT_CAM_AUDIO_TIMEOUT = 9;
	public static final int EC_MSI_EVENT_CAM_AUDIO_ERROR = 10;
	public static final int EC_MSI_EVENT_CAM_CONFIG_DISCONNECTED = 11;
	public static final int EC_MSI_EVENT_CAM_CONFIG_CONNECTING = 12;
	public static final int EC_MSI_EVENT_CAM_CONFIG_CONNECTED = 13;
	public static final int EC_MSI_EVENT_CAM_CONFIG_TIMEOUT = 14;
	public static final int EC_MSI_EVENT_CAM_CONFIG_ERROR = 15;
	public static final int EC_MSI_EVENT_CAM_ERROR_PARAMETER = 16;
	public static final int EC_MSI_EVENT_CAM_NOTIFY = 17;
    
	//NVR control controller
	public static final int EC_MSI_EVENT_NVR_LOGIN_OK = 1;
    public static final int EC_MSI_EVENT_NVR_VERSION_NOT_SUPPORT = 2;
    public static final int EC_MSI_EVENT_NVR_GET_DEVICE_STATUS_FAIL = 3;
    public static final int EC_MSI_EVENT_NVR_TIMEOUT = 4;
    public static final int EC_MSI_EVENT_NVR_LOGIN_FAIL = 5;
    public static final int EC_MSI_EVENT_NVR_PLAY_FAIL = 6;
    public static final int EC_MSI_EVENT_NVR_STOP_FAIL = 7;
    public static final int EC_MSI_EVENT_NVR_CONTROL_SESSION_ERROR = 8;
    public static final int EC_MSI_EVENT_NVR_STREAM_SESSION_ERROR = 9;
    public static final int EC_MSI_EVENT_NVR_UNEXPECTED_ERROR = 10;
    
    // Router controller
    public static final int EC_MSI_EVENT_ROUTER_CONNECTING = 1;
    public static final int EC_MSI_EVENT_ROUTER_CONNECTED = 2;
    public static final int EC_MSI_EVENT_ROUTER_TIMEOUT = 3;
    public static final int EC_MSI_EVENT_ROUTER_ERROR = 4;
    public static final int EC_MSI_EVENT_ROUTER_DISCONNECTED = 5;
    public static final int EC_MSI_EVENT_ROUTER_ERROR_PARAMETER = 6;
    public static final int EC_MSI_EVENT_ROUTER_TEST_EMAIL_FINISH = 7;
    

    // Tunnel controller
    public static final int EC_MSI_EVENT_TUNNEL_UNEXPECTED_ERROR = 1;
    public static final int EC_MSI_EVENT_TUNNEL_ADD_DEVICE_FAIL = 2;
    public static final int EC_MSI_EVENT_TUNNEL_TIMEOUT = 3;
    public static final int EC_MSI_EVENT_TUNNEL_EXCEED_MAX_CONNS = 4;
    public static final int EC_MSI_EVENT_TUNNEL_RELAY_OVERLOAD = 5;
    public static final int EC_MSI_EVENT_TUNNEL_DEVICE_MISS_TSA = 6;
    public static final int EC_MSI_EVENT_TUNNEL_SIGNALING_CONN_ERROR = 7;
    public static final int EC_MSI_EVENT_TUNNEL_RELAY_CONN_ERROR = 8;
    public static final int EC_MSI_EVENT_TUNNEL_RELAY_EXPIRED = 9;
    public static final int EC_MSI_EVENT_TUNNEL_READY = 10;
    
    
    
    // Login 
    public static final int EC_MSI_EVENT_LOGIN_EMPTY_IDPASS = 1;
	public static final int EC_MSI_EVENT_LOGIN_NETWORK_NOT_READY = 2;
    public static final int EC_MSI_EVENT_LOGIN_SUCCESS = 3;
    public static final int EC_MSI_EVENT_LOGIN_NO_DEVICE = 4;
    public static final int EC_MSI_EVENT_LOGIN_BAD_HTTP_RESPONSE = 5;
    public static final int EC_MSI_EVENT_LOGIN_AUTH_FAIL = 6;
    public static final int EC_MSI_EVENT_LOGIN_API_ERROR = 7;
    public static final int EC_MSI_EVENT_LOGIN_MESSAGE = 8;
    public static final int EC_MSI_EVENT_LOGIN_FAIL = 9;
    public static final int EC_MSI_EVENT_LOGIN_NEW_VERSION_APP = 10;
    public static final int EC_MSI_EVENT_LOGIN_PARAM_READY = 11;


    
 /** Tunnel sub error codes **/
	   
	//ConstructionStage Error index
	public static final int SUB_TSA_LIBRARY_CANNOT_CREATE = 1;
	/**
	 * This shares the value 1 with SUB_TSA_LIBRARY_CANNOT_CREATE, so within this stage the number
	 * alone cannot tell the two causes apart.
	 */
	public static final int SUB_DONNOT_SEND_TSA_TRIGGER_TO_SIGNALING_SERVER = 1;
	public static final int SUB_FAIL_TO_CONNECT_TO_SIGNALING_SERVER = 6;
		
    /**
     * These match SUB_REQUEST_SESSION_READ_TIMEOUT and SUB_REQUEST_SESSION_WRITE_TIMEOUT, which
     * are also 1 and 2.
     */
    public static final int SUB_READ_TIMEOUT = 1;
    public static final int SUB_WRITE_TIMEOUT = 2;
	
    //DNS controller Index
    public static final int SUB_GOT_FAIL_RESPONSE_FROM_SIGNALING_SERVER = 5;
    public static final int SUB_INVALID_RELAY_IP_RETURNED_FROM_SERVER = 2;
    public static final int SUB_INVALID_BROWSER_ID_RETURNED_FROM_SERVER = 3;
    public static final int SUB_INVALID_DEVICE_ID_RETURNED_FROM_SERVER = 4;
    public static final int SUB_DEVICE_NOT_READY_FOR_RELAY = 1;
    
    //Relay controller Index
    public static final int SUB_FAIL_TO_CONNECT_TO_RELAY_SERVER = 2;
    public static final int SUB_FAIL_IN_RELAY_V_CHANNELS_MAX_NUMBER = 10;
    public static final int SUB_FAIL_IN_RELAY_TUNNEL_INIT = 11;	
    public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_INIT = 12;
    public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_AUTH = 13;
    public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_PAIR = 14;
    public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_KEY_REQ = 15;
    public static final int SUB_FAIL_IN_RELAY_HTTP_TUNNEL_KEY_RES = 16;
    public static final int SUB_FAIL_IN_RELAY_TUNNEL_DATA = 17;
    
    public static final int SUB_FAIL_IN_RELAY_TUNNEL_KEY_REQ = 8;
    public static final int SUB_FAIL_IN_RELAY_TUNNEL_KEY_RES = 9;
	public static final int SUB_FAIL_IN_RELAY_AUTH_REQ = 3;
    public static final int SUB_FAIL_IN_RELAY_AUTH_RES = 4;
	public static final int SUB_FAIL_IN_RELAY_FETCH_REQ = 5;
	public static final int SUB_FAIL_IN_RELAY_FETCH_RES = 6;
	public static final int SUB_FAIL_IN_RELAY_ADOPT_CH = 7;
	
	
	//Tunnel stage error index
	public static final int SUB_REQUEST_SESSION_READ_TIMEOUT = 1;
	public static final int SUB_REQUEST_SESSION_WRITE_TIMEOUT = 2;
	public static final int SUB_REQUEST_SESSION_OTHER_ERROR = 3;
	public static final int SUB_STREAMING_SESSION_READ_TIMEOUT = 4;
	public static final int SUB_STREAMING_SESSION_WRITE_TIMEOUT = 5;
	public static final int SUB_STREAMING_SESSION_OTHER_ERROR = 6;
    
	
	/** Login sub error codes **/
	
	public static final int SUB_NONE = 0;
	public static final int SUB_ONLINE_STATUS = 1;
	public static final int SUB_MODEL_NAME = 2;
	public static final int SUB_OTHER_ERROR = 3;
	
	
	/** IPcam sub error codes **/
	
	public static final int SUB_WRONG_ACCOUNT_OR_PASSWORD = 1;
	/**
	 * IPcam sub-codes reuse 1 and 2 across the login and profile stages, and
	 * SUB_TUNNEL_ESTABLISHMENT_TIMEOUT is 2 as well.
	 */
	public static final int SUB_CANNOT_GETCAMERA_PROFILE_LOGIN = 2;
	public static final int SUB_DESCRIBE_THE_PROFILE_OF_DEVICE_FAIL = 1;
	public static final int SUB_SETUP_THE_PROFILE_OF_DEVICE_FAIL = 2;
	public static final int SUB_PLAY_THE_PROFILE_OF_DEVICE_FAIL = 3;
	public static final int SUB_TUNNEL_ESTABLISHMENT_TIMEOUT = 2;
	
	
	
	/**
	 * A plain read of the public static, with no copy or locking.
	 */
	public static int getLastSubErrorCode() {
		return LastSubErrorCode;
	}

	/**
	 * Despite the parameter's name, this stores into LastSubErrorCode. Any int is accepted as
	 * given, without validation.
	 */
	public static void setLastSubErrorCode(int lastErrorCode) {
		LastSubErrorCode = lastErrorCode;
	}

	public static int getLastErrorCode() {
		return LastErrorCode;
	}

	/**
	 * Overwrites the previous value, and no history is kept.
	 */
	public static void setLastErrorCode(int lastErrorCode) {
		LastErrorCode = lastErrorCode;
	}
}
