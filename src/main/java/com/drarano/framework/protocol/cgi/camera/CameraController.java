/*
 * Routes each camera request to a per-feature controller fetched through getInstance(): device
 * info, audio, system tools, PTZ, night mode, white light, view mode, date and time, sound,
 * temperature and motion detection, status, recording, extender mode, SD card, bitmap, wireless or
 * video. Every request method keeps the same order: init with this object's BaseExInfo, setCmd
 * with a CMD_ id and the shared mCmdListener, then hand over any camera type, PTZ info or port,
 * and finally call the operation with the caller's listener. Connection data, camera type, PTZ
 * info and stream port are held here and set through the setters before requests. Any CmdResult
 * delivered to mCmdListener with a positive cmd is kept by id, so getCmdResult can read back the
 * last result of a given command.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.cgi.camera.AudioController.OnAudioListener;
import com.drarano.framework.protocol.cgi.camera.AudioController.OnMusicListListener;
import com.drarano.framework.protocol.cgi.camera.AudioController.OnSpeakerVolumeListener;
import com.drarano.framework.protocol.cgi.camera.AudioController.OnTwoWayAudioListener;
import com.drarano.framework.protocol.cgi.camera.BabyCamStatusController.OnStatusDectionListener;
import com.drarano.framework.protocol.cgi.camera.BitmapController.OnGetBitmap;
import com.drarano.framework.protocol.cgi.camera.DateTimeController.OnCameraDatetimeListener;
import com.drarano.framework.protocol.cgi.camera.DateTimeController.OnGetCameraDatetimeListener;
import com.drarano.framework.protocol.cgi.camera.DeviceInfoController.OnDeviceInfoListener;
import com.drarano.framework.protocol.cgi.camera.DeviceInfoController.OnRenameListener;
import com.drarano.framework.protocol.cgi.camera.ExtenderModeController.OnExtenderModeListener;
import com.drarano.framework.protocol.cgi.camera.ExtenderModeController.OnNewExtenderModeListener;
import com.drarano.framework.protocol.cgi.camera.MotionDetectionController.OnMotionDetectionListener;
import com.drarano.framework.protocol.cgi.camera.MotionDetectionController.OnMotionDetectionSwitchListener;
import com.drarano.framework.protocol.cgi.camera.MotionDetectionController.OnSetMotionDetectionListener;
import com.drarano.framework.protocol.cgi.camera.NightModeController.OnNightModeListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.OnPTZHomePositionListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.OnPTZMoveListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.OnPTZPositionListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.OnPTZPresetDelListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.OnPTZPresetListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.OnPTZPresetModifyListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.OnPTZPresetStoreListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.OnPTZSpanListener;
import com.drarano.framework.protocol.cgi.camera.PtzController.PTZAction;
import com.drarano.framework.protocol.cgi.camera.RecordingController.OnSDcardRecordInfoListener;
import com.drarano.framework.protocol.cgi.camera.SoundDetectionController.OnSetSoundDetectionListener;
import com.drarano.framework.protocol.cgi.camera.SoundDetectionController.OnSoundDetectionListener;
import com.drarano.framework.protocol.cgi.camera.SoundDetectionController.OnSoundDetectionSwitchListener;
import com.drarano.framework.protocol.cgi.camera.SystemToolsController.OnSystemToolsListener;
import com.drarano.framework.protocol.cgi.camera.TempDetectionController.OnTempDetectionListener;
import com.drarano.framework.protocol.cgi.camera.TempDetectionController.OnTempDetectionSwitchListener;
import com.drarano.framework.protocol.cgi.camera.ViewModeController.OnMountTypeListener;
import com.drarano.framework.protocol.cgi.camera.ViewModeController.OnViewModeListener;
import com.drarano.framework.protocol.cgi.camera.WhiteLightController.OnWhiteLightListener;
import com.drarano.framework.protocol.cgi.camera.WirelessController.OnCloseAPModeListener;
import com.drarano.framework.protocol.cgi.camera.WirelessController.OnGetWirelessListListener;
import com.drarano.framework.protocol.cgi.camera.WirelessController.OnGetWirelessListener;
import com.drarano.framework.protocol.cgi.camera.WirelessController.OnSetWirelessListener;
import com.drarano.framework.protocol.common.BaseExInfo;
import com.drarano.framework.protocol.common.CmdResult;
import com.drarano.framework.protocol.common.ICmdListener;
import com.drarano.framework.protocol.entity.BaseDevice;
import com.drarano.framework.protocol.entity.CameraType;
import com.drarano.framework.protocol.entity.PtzInfo;
import com.drarano.framework.protocol.entity.WirelessInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one camera's settings and issues its requests; per-request state lives in the shared
 * controller objects, so the settings are handed over again on every call.
 */
public class CameraController {

	/**
	 * Command ids that each request method passes to setCmd; getCmdResult looks up stored results
	 * by the current value of these fields, and 54 is not assigned to any of them.
	 */
	public static int CMD_CHKCONNBYINFO = 1;
	public static int CMD_GETBASEINFO = 2;
	public static int CMD_GETCAMERAINFO = 3;
	public static int CMD_SETCAMERAINFO = 4;
	public static int CMD_GETTWOWAYAUDIO = 5;
	public static int CMD_SETTWOWAYAUDIO = 6;
	public static int CMD_GETMICROPHONE = 7;
	public static int CMD_SETMICROPHONE = 8;
	public static int CMD_GETSYSMUSICLIST = 9;
	public static int CMD_GETMUSICLISTFORMCAMERA = 10;
	public static int CMD_PLAYMUSIC = 11;
	public static int CMD_STOPMUSIC = 12;
	public static int CMD_GETNOTIFICATIONSTREAM = 13;
	public static int CMD_GETSPEAKER = 14;
	public static int CMD_SETSPEAKERVOLUME = 15;
	public static int CMD_GETAUDIOPLAYERMODE = 16;
	public static int CMD_GETENVSOUNDLEVEL = 17;
	public static int CMD_GETDIGESTAUDIOSTREAM = 18;
	public static int CMD_GETAUDIOSTREAM = 19;
	public static int CMD_GETDIGESTAUDIOCGI = 20;
	public static int CMD_GETAUDIOCGI = 21;
	public static int CMD_GETLED = 22;
	public static int CMD_SETLED = 23;
	public static int CMD_CHANGEPTZPOSITION = 24;
	public static int CMD_INITPTZPOSITION = 25;
	public static int CMD_INITPTZSPAN = 26;
	public static int CMD_GETHOMEPOSITION = 27;
	public static int CMD_CHANGEPTZACTION = 28;
	public static int CMD_INITPTZPRESETLIST = 29;
	public static int CMD_CHANGENIGHTMODE = 30;
	public static int CMD_GETNIGHTMODE = 31;
	public static int CMD_WHITELIGHT = 32;
	public static int CMD_CHANGEWHITELIGHT = 33;
	public static int CMD_SETCURRENTVIEWMODE = 34;
	public static int CMD_GETCURRENTVIEWMODE = 35;
	public static int CMD_GETCURRENTMOUNTTYPE = 36;
	public static int CMD_SETRENAME = 37;
	public static int CMD_SETCAMERADATETIME = 38;
	public static int CMD_GETCAMERADATETIME = 39;
	public static int CMD_CHKCONNBYDATE = 40;
	public static int CMD_GETSOUNDDETECTION = 41;
	public static int CMD_GETSOUNDDETECTIONSWITCH = 42;
	public static int CMD_SETSOUNDDETECTIONSWITCH = 43;
	public static int CMD_SETSOUNDDETECTION = 44;
	public static int CMD_GETTEMPDETECTION = 45;
	public static int CMD_SETTEMPDETECTION = 46;
	public static int CMD_GETTEMPDETECTIONSWITCH = 47;
	public static int CMD_SETTEMPDETECTIONSWITCH = 48;
	public static int CMD_GETSTATUSDETECTION = 49;
	public static int CMD_STOPGETSTATUSDETECTION = 50;
	/**
	 * Used by both setMotionDetection overloads, so a stored result under this id may come from
	 * either one.
	 */
	public static int CMD_SETMOTIONDETECTION = 51;
	public static int CMD_GETMOTIONDETECTION = 52;
	public static int CMD_GETMOTIONDETECTIONSWITCH = 53;
	/**
	 * Id for reading the SD card recording settings; the variant that takes a raw ICmdListener
	 * uses CMD_GETSDCARDRECORDINFO_EX instead.
	 */
	public static int CMD_GETSDCARDRECORDINFO = 55;
	public static int CMD_SETSDCARDRECORDINFO = 56;
	public static int CMD_SETEXTENDERMODE = 57;
	public static int CMD_GETEXTENDERMODE = 58;
    public static int CMD_GETNEWEXTENDERMODE = 59;

    /**
     * Ids 60 to 70 tag the SD card status, format, playback list and download requests made
     * through SDCardController.
     */
    public static int CMD_INITSDPLAYBACKCONTROLLER = 60;
    public static int CMD_GETSDCARDSTATUS = 61;
    public static int CMD_GETSDFULLACTION = 62;
    public static int CMD_SETSDFULLACTION = 63;
    public static int CMD_SETSDFORMAT = 64;
    public static int CMD_GETSDCARDLIST = 65;
    public static int CMD_GETSDPLAYBACKDATELIST = 66;
    public static int CMD_GETSDPLAYBACKTIMELIST = 67;
    public static int CMD_GETSDPLAYBACKCLIPLIST = 68;
    /**
     * Shared by all four download URL methods, plain and HTTPS, for both the normal and the player
     * form.
     */
    public static int CMD_GETSDPLAYBACKDOWNLOADURL = 69;
    public static int CMD_DELETEFILESFROMSDPLAYBACKLIST = 70;

    /**
     * Ids for SD card music upload, list and play, followed by the push-to-talk ids 74 to 83.
     */
    public static int CMD_SETSDCARDMUSICUPLOAD = 71;
    public static int CMD_SETSDCARDMUSICLIST = 72;
    public static int CMD_SDCARDMUSICPLAY = 73;
    public static int CMD_RESETPUSH2TALKSTATE = 74;
    public static int CMD_ISPUSH2TALKSERVICESTARTED = 75;
    public static int CMD_SETPUSH2TALKLISTENER = 76;
    public static int CMD_SETPUSH2TALKUIHANDLER = 77;
    public static int CMD_STARTPUSH2TALKSERVICE = 78;
    public static int CMD_STOPPUSH2TALKSERVICE = 79;
    public static int CMD_RELEASEPUSH2TALK = 80;
    public static int CMD_STARTPUSH2TALK = 81;
    public static int CMD_STOPPUSH2TALK = 82;
    public static int CMD_GETPUSH2TALKSTATE = 83;

    public static int CMD_GETBITMAP = 84;

    /**
     * Ids 85 to 90 tag the WirelessController requests.
     */
    public static int CMD_GETWIRELESSLIST = 85;
    public static int CMD_SETDEVICEWIRELESS = 86;
    public static int CMD_CLOSEAPMODE = 87;
    public static int CMD_SETDEVICEWIRELESSDISABLE = 88;
    public static int CMD_SETDEVICEWIRELESSWITHMAP = 89;
    public static int CMD_GETDEVICEWIRELESS = 90;

    /**
     * Id for the SD card recording request whose results go to a caller-supplied ICmdListener.
     */
    public static int CMD_GETSDCARDRECORDINFO_EX = 91;
    public static int CMD_GETSTREAMINFO = 92;

    /**
     * Ids for storing, deleting and modifying PTZ presets.
     */
    public static int CMD_STOREPRESET = 93;
    public static int CMD_DELPRESET = 94;
    public static int CMD_MODIFYPRESET = 95;

    /**
     * Ids for the speaker switch and the privacy mode read and write.
     */
    public static int CMD_SETSPEAKER = 96;
    public static int CMD_GETPRIVACYMODE = 97;
    public static int CMD_SETPRIVACYMODE = 98;

	/**
	 * Handed to a sub-controller only by methods that call setCameraType; it stays null if the
	 * constructor was given null.
	 */
	private CameraType mCameraType;
	/**
	 * The controller's own connection object, allocated on the first setBaseExInfo call and never
	 * replaced; every request passes it to init.
	 */
	private BaseExInfo mBaseExInfo;
	private BaseDevice.Features mFeatures;
	/**
	 * PtzInfo handed over only by changePtzPosition, initPtzPosition, initPtzSpan and
	 * initPTZPresetList.
	 */
	private PtzInfo mPtzInfo;
	/**
	 * Maps the decimal string of a command id to the last CmdResult received for it, for example
	 * "24" for CMD_CHANGEPTZPOSITION.
	 */
	private Map<String, Object> mCmdResult;
	/**
	 * Port used for the audio stream and CGI methods and for the plain download URLs; the HTTPS
	 * download URLs use mHttpsPort from mBaseExInfo instead.
	 */
	private int mStreamPort;

	/**
	 * The baseinfo argument itself is never stored: setBaseExInfo allocates a separate instance
	 * first, so later setters never touch the caller's object. The stream port starts at 80 until
	 * setStreamPort changes it.
	 */
	public CameraController(BaseExInfo baseinfo, CameraType mType) {
		setBaseExInfo(baseinfo);
		setCameraType(mType);
		setStreamPort(80);
		mCmdResult = new HashMap<String, Object>();
	}

	/**
	 * Passed to every sub-controller through setCmd. It records results only, so the caller's own
	 * listener still receives the outcome separately.
	 */
	private ICmdListener mCmdListener = new ICmdListener() {

		@Override
		public void onCmdRcv(CmdResult mCmdResult) {
			// A non-positive cmd is dropped; for example a result with cmd 0 is never stored and
			// cannot be read back.
			if (mCmdResult.cmd > 0) {
				// Builds the key in the same decimal string form that getCmdResult uses, so cmd 24
				// becomes "24".
				String key = mCmdResult.cmd + "";
				// The parameter shadows the map field, so the map is reached through
				// CameraController.this. A second result for the same id overwrites the first.
				CameraController.this.mCmdResult.put(key, mCmdResult);
			}
		}
	};

	/**
	 * Writes into the controller's own BaseExInfo, which is handed to init on the next request;
	 * requests already started are not changed here.
	 */
	public void setIP(String mIP) {
		if (mBaseExInfo != null) {
			mBaseExInfo.mIP = mIP;
		}
	}

	/**
	 * Plain HTTP port stored in the shared connection object, picked up by the next request's
	 * init.
	 */
	public void setHttpPort(int mHttpPort) {
		if (mBaseExInfo != null) {
			mBaseExInfo.mHttpPort = mHttpPort;
		}
	}
	
	/**
	 * Also read directly by the two HTTPS download URL methods, which pass it to SDCardController
	 * as the stream port.
	 */
	public void setHttpsPort(int mHttpsPort) {
		if (mBaseExInfo != null) {
			mBaseExInfo.mHttpsPort = mHttpsPort;
		}
	}

	/**
	 * Only the audio stream and CGI methods and the plain download URL methods pass this value on;
	 * it replaces the default of 80 set in the constructor.
	 */
	public void setStreamPort(int mStreamPort) {
		this.mStreamPort = mStreamPort;
	}

	/**
	 * Stored with the other connection data and passed on through init with the next request.
	 */
	public void setAccount(String mAccount) {
		if (mBaseExInfo != null) {
			mBaseExInfo.mAccount = mAccount;
		}
	}

	/**
	 * Stored with the other connection data and passed on through init with the next request.
	 */
	public void setPassword(String mPassword) {
		if (mBaseExInfo != null) {
			mBaseExInfo.mPassword = mPassword;
		}
	}

	/**
	 * Takes effect only for request methods that call setCameraType on their sub-controller.
	 */
	public void setCameraType(CameraType mCameraType) {
		this.mCameraType = mCameraType;
	}
	
	public void setCamFeatures(BaseDevice.Features mFeatures) {
		this.mFeatures = mFeatures;
	}

	/**
	 * Read at request time, so a change here applies to the next PTZ position, span or preset list
	 * request.
	 */
	public void setPtzInfo(PtzInfo mPtzInfo) {
		this.mPtzInfo = mPtzInfo;
	}

	/**
	 * The field keeps the same object across calls: the first call allocates it and each call,
	 * including the first, copies the argument's data into it with copyData.
	 */
	public void setBaseExInfo(BaseExInfo mBaseExInfo) {
		if (this.mBaseExInfo == null) {
			this.mBaseExInfo = new BaseExInfo();
		}
		BaseExInfo.copyData(this.mBaseExInfo, mBaseExInfo);
	}

	/**
	 * Changes the connection type in the controller's own BaseExInfo, used from the next request
	 * onward.
	 */
	public void setConnType(BaseExInfo.CONN_TYPE mConnType) {
		if (mBaseExInfo != null) {
			mBaseExInfo.mConnType = mConnType;
		}
	}

	/**
	 * Connection check through DeviceInfoController, tagged CMD_CHKCONNBYINFO; type is forwarded
	 * unchanged.
	 */
	public void chkConnbyInfo(int type, OnDeviceInfoListener mListener) {
		DeviceInfoController.getInstance().init(mBaseExInfo);
		DeviceInfoController.getInstance().setCmd(CMD_CHKCONNBYINFO, mCmdListener);
		DeviceInfoController.getInstance().chkConnbyInfo(type, mListener);
	}

	/**
	 * Unlike getCameraInfo, this does not hand over the camera type.
	 */
	public void getBaseInfo(OnDeviceInfoListener mListener) {
		DeviceInfoController.getInstance().init(mBaseExInfo);
		DeviceInfoController.getInstance().setCmd(CMD_GETBASEINFO, mCmdListener);
		DeviceInfoController.getInstance().getBaseInfo(mListener);
	}

	/**
	 * The camera type is set after setCmd and before the request so the device info controller can
	 * shape the request for this camera.
	 */
	public void getCameraInfo(OnDeviceInfoListener mListener) {
		DeviceInfoController.getInstance().init(mBaseExInfo);
		DeviceInfoController.getInstance().setCmd(CMD_GETCAMERAINFO, mCmdListener);
		DeviceInfoController.getInstance().setCameraType(mCameraType);
		DeviceInfoController.getInstance().getCameraInfo(mListener);
	}

	/**
	 * The value map is forwarded unchanged, together with this controller's camera type.
	 */
	public void setCameraInfo(Map<String, Object> mValue, OnDeviceInfoListener mListener) {
		DeviceInfoController.getInstance().init(mBaseExInfo);
		DeviceInfoController.getInstance().setCmd(CMD_SETCAMERAINFO, mCmdListener);
		DeviceInfoController.getInstance().setCameraType(mCameraType);
		DeviceInfoController.getInstance().setCameraInfo(mValue, mListener);
	}

	/**
	 * Reads the two-way audio state through AudioController without handing over a camera type.
	 */
	public void getTwoWayAudio(OnTwoWayAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETTWOWAYAUDIO, mCmdListener);
		AudioController.getInstance().getTwoWayAudio(mListener);
	}

	/**
	 * Forwards the enabled flag unchanged to AudioController.
	 */
	public void setTwoWayAudio(boolean enabled, OnTwoWayAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_SETTWOWAYAUDIO, mCmdListener);
		AudioController.getInstance().setTwoWayAudio(enabled, mListener);
	}

	/**
	 * Privacy mode is handled by SystemToolsController and tagged CMD_GETPRIVACYMODE; the camera
	 * type is passed before the request.
	 */
	public void getPrivacyMode(OnSystemToolsListener mListener) {
        SystemToolsController.getInstance().init(mBaseExInfo);
        SystemToolsController.getInstance().setCmd(CMD_GETPRIVACYMODE, mCmdListener);
        SystemToolsController.getInstance().setCameraType(mCameraType);
        SystemToolsController.getInstance().getPrivacyMode(mListener);
    }

    /**
     * Writes privacy mode with the camera type set first, tagged CMD_SETPRIVACYMODE.
     */
    public void setPrivacyMode(boolean enabled, OnSystemToolsListener mListener) {
        SystemToolsController.getInstance().init(mBaseExInfo);
        SystemToolsController.getInstance().setCmd(CMD_SETPRIVACYMODE, mCmdListener);
        SystemToolsController.getInstance().setCameraType(mCameraType);
        SystemToolsController.getInstance().setPrivacyMode(enabled, mListener);
    }

	/**
	 * Microphone read; the camera type goes to AudioController before the request.
	 */
	public void getMicrophone(OnAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETMICROPHONE, mCmdListener);
		AudioController.getInstance().setCameraType(mCameraType);
		AudioController.getInstance().getMicrophone(mListener);
	}

	/**
	 * Microphone write with the value map forwarded unchanged and the camera type set first.
	 */
	public void setMicrophone(Map<String, Object> mValue, OnAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_SETMICROPHONE, mCmdListener);
		AudioController.getInstance().setCameraType(mCameraType);
		AudioController.getInstance().setMicrophone(mValue, mListener);
	}

	/**
	 * Lists system music through AudioController, tagged CMD_GETSYSMUSICLIST.
	 */
	public void getSysMusicList(OnAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETSYSMUSICLIST, mCmdListener);
		AudioController.getInstance().getSysMusicList(mListener);
	}

	/**
	 * Reports through an OnMusicListListener rather than OnAudioListener, tagged
	 * CMD_GETMUSICLISTFORMCAMERA.
	 */
	public void getMusicListFromCamera(OnMusicListListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETMUSICLISTFORMCAMERA, mCmdListener);
		AudioController.getInstance().getMusicListFromCamera(mListener);
	}

	/**
	 * Starts playback through AudioController.getSysMusicPlay with the settings map unchanged.
	 */
	public void playMusic(Map<String, Object> mValue, OnAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_PLAYMUSIC, mCmdListener);
		AudioController.getInstance().getSysMusicPlay(mValue, mListener);
	}

	/**
	 * Takes no listener, so its outcome can be read back only through getCmdResult(CMD_STOPMUSIC)
	 * if a result is delivered.
	 */
	public void stopMusic() {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_STOPMUSIC, mCmdListener);
		AudioController.getInstance().getStopMusic();
	}

	/**
	 * Goes through DeviceInfoController, not AudioController, tagged CMD_GETNOTIFICATIONSTREAM.
	 */
	public void getNotificationStream(OnDeviceInfoListener mListener) {
		DeviceInfoController.getInstance().init(mBaseExInfo);
		DeviceInfoController.getInstance().setCmd(CMD_GETNOTIFICATIONSTREAM, mCmdListener);
		DeviceInfoController.getInstance().getNotificationStream(mListener);
	}

	/**
	 * Speaker state read, tagged CMD_GETSPEAKER.
	 */
	public void getSpeaker(OnAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETSPEAKER, mCmdListener);
		AudioController.getInstance().getSpeaker(mListener);
	}

	/**
	 * Speaker switch, tagged CMD_SETSPEAKER rather than CMD_GETSPEAKER.
	 */
	public void setSpeaker(boolean enabled, OnAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_SETSPEAKER, mCmdListener);
		AudioController.getInstance().setSpeaker(enabled, mListener);
	}

	/**
	 * The volume value is forwarded unchanged; any range is enforced by AudioController or the
	 * camera, not here.
	 */
	public void setSpeakerVolume(int volume, OnSpeakerVolumeListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_SETSPEAKERVOLUME, mCmdListener);
		AudioController.getInstance().setSpeakerVolume(volume, mListener);
	}

	/**
	 * Reads the audio player mode through AudioController.
	 */
	public void getAudioPlayerMode(OnAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETAUDIOPLAYERMODE, mCmdListener);
		AudioController.getInstance().getAudioPlayerMode(mListener);
	}

	/**
	 * Reads the environment sound level through AudioController.
	 */
	public void getEnvSoundLevel(OnAudioListener mListener) {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETENVSOUNDLEVEL, mCmdListener);
		AudioController.getInstance().getEnvSoundLevel(mListener);
	}

	/**
	 * Returns its result directly instead of through a listener; camera type and mStreamPort are
	 * set first so the stream is opened on the configured port.
	 */
	public InputStream getDigestAudioStream() {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETDIGESTAUDIOSTREAM, mCmdListener);
		AudioController.getInstance().setCameraType(mCameraType);
		AudioController.getInstance().setStreamPort(mStreamPort);
		return AudioController.getInstance().getDigestAudioStream();
	}

	/**
	 * Same setup as getDigestAudioStream, with the stream itself taken from getAudioStream.
	 */
	public InputStream getAudioStream() {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETAUDIOSTREAM, mCmdListener);
		AudioController.getInstance().setCameraType(mCameraType);
		AudioController.getInstance().setStreamPort(mStreamPort);
		return AudioController.getInstance().getAudioStream();
	}

	/**
	 * Returns a CGI string built by AudioController after camera type and stream port are set.
	 */
	public String getDigestAudioCGI() {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETDIGESTAUDIOCGI, mCmdListener);
		AudioController.getInstance().setCameraType(mCameraType);
		AudioController.getInstance().setStreamPort(mStreamPort);
		return AudioController.getInstance().getDigestAudioCGI();
	}

	/**
	 * Same setup as getDigestAudioCGI, with the string taken from getAudioCGI.
	 */
	public String getAudioCGI() {
		AudioController.getInstance().init(mBaseExInfo);
		AudioController.getInstance().setCmd(CMD_GETAUDIOCGI, mCmdListener);
		AudioController.getInstance().setCameraType(mCameraType);
		AudioController.getInstance().setStreamPort(mStreamPort);
		return AudioController.getInstance().getAudioCGI();
	}

	/**
	 * LED state lives in SystemToolsController; no camera type is passed.
	 */
	public void getLED(OnSystemToolsListener mListener) {
		SystemToolsController.getInstance().init(mBaseExInfo);
		SystemToolsController.getInstance().setCmd(CMD_GETLED, mCmdListener);
		SystemToolsController.getInstance().getLED(mListener);
	}

	/**
	 * LED write with the value map forwarded unchanged.
	 */
	public void setLED(Map<String, Object> mValue, OnSystemToolsListener mListener) {
		SystemToolsController.getInstance().init(mBaseExInfo);
		SystemToolsController.getInstance().setCmd(CMD_SETLED, mCmdListener);
		SystemToolsController.getInstance().setLED(mValue, mListener);
	}

	/**
	 * Direction and speed are forwarded unchanged; mPtzInfo is set just before so the move uses
	 * this camera's PTZ data.
	 */
	public void changePtzPosition(int direction, int speed, OnPTZMoveListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_CHANGEPTZPOSITION, mCmdListener);
		PtzController.getInstance().setPtzInfo(mPtzInfo);
		PtzController.getInstance().changePtzPosition(direction, speed, mListener);
	}

	/**
	 * Hands over mPtzInfo before asking PtzController for the current position.
	 */
	public void initPtzPosition(OnPTZPositionListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_INITPTZPOSITION, mCmdListener);
		PtzController.getInstance().setPtzInfo(mPtzInfo);
		PtzController.getInstance().initPtzPosition(mListener);
	}

	/**
	 * Hands over mPtzInfo before the span request.
	 */
	public void initPtzSpan(OnPTZSpanListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_INITPTZSPAN, mCmdListener);
		PtzController.getInstance().setPtzInfo(mPtzInfo);
		PtzController.getInstance().initPtzSpan(mListener);
	}

	/**
	 * Does not pass mPtzInfo, so PtzController works from whatever PTZ data it already holds.
	 */
	public void getHomePosition(OnPTZHomePositionListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_GETHOMEPOSITION, mCmdListener);
		PtzController.getInstance().getHomePosition(mListener);
	}

	/**
	 * Runs a named PTZAction through performCameraPTZAction, without handing over mPtzInfo.
	 */
	public void changePTZAction(PTZAction mAction, OnPTZMoveListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_CHANGEPTZACTION, mCmdListener);
		PtzController.getInstance().performCameraPTZAction(mAction, mListener);
	}

	/**
	 * Hands over mPtzInfo before loading the preset list.
	 */
	public void initPTZPresetList(OnPTZPresetListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_INITPTZPRESETLIST, mCmdListener);
		PtzController.getInstance().setPtzInfo(mPtzInfo);
		PtzController.getInstance().initPTZPresetList(mListener);
	}

	/**
	 * Stores a preset under the given name; tagged CMD_STOREPRESET.
	 */
	public void storePTZPreset(String name, OnPTZPresetStoreListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_STOREPRESET, mCmdListener);
		PtzController.getInstance().storePTZPreset(name, mListener);
	}

	/**
	 * Deletes the preset with the given id; tagged CMD_DELPRESET.
	 */
	public void delPTZPreset(String id, OnPTZPresetDelListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_DELPRESET, mCmdListener);
		PtzController.getInstance().delPTZPreset(id, mListener);
	}

	/**
	 * Modifies the preset with the given id; tagged CMD_MODIFYPRESET.
	 */
	public void modifyPTZPreset(String id, OnPTZPresetModifyListener mListener) {
		PtzController.getInstance().init(mBaseExInfo);
		PtzController.getInstance().setCmd(CMD_MODIFYPRESET, mCmdListener);
		PtzController.getInstance().modifyPTZPreset(id, mListener);
	}

	/**
	 * The mode integer is forwarded unchanged; the camera type is passed first.
	 */
	public void changeNightMode(int mode, OnNightModeListener mListener) {
		NightModeController.getInstance().init(mBaseExInfo);
		NightModeController.getInstance().setCmd(CMD_CHANGENIGHTMODE, mCmdListener);
		NightModeController.getInstance().setCameraType(mCameraType);
		NightModeController.getInstance().changeNightMode(mode, mListener);
	}

	/**
	 * Reads night mode with the camera type passed first.
	 */
	public void getNightMode(OnNightModeListener mListener) {
		NightModeController.getInstance().init(mBaseExInfo);
		NightModeController.getInstance().setCmd(CMD_GETNIGHTMODE, mCmdListener);
		NightModeController.getInstance().setCameraType(mCameraType);
		NightModeController.getInstance().getNightMode(mListener);
	}

	/**
	 * Tagged CMD_WHITELIGHT, the read counterpart of CMD_CHANGEWHITELIGHT.
	 */
	public void getWhiteLight(OnWhiteLightListener mListener) {
		WhiteLightController.getInstance().init(mBaseExInfo);
		WhiteLightController.getInstance().setCmd(CMD_WHITELIGHT, mCmdListener);
		WhiteLightController.getInstance().getWhiteLight(mListener);
	}

	/**
	 * Forwards the mode unchanged to WhiteLightController.
	 */
	public void changeWhiteLight(int mode, OnWhiteLightListener mListener) {
		WhiteLightController.getInstance().init(mBaseExInfo);
		WhiteLightController.getInstance().setCmd(CMD_CHANGEWHITELIGHT, mCmdListener);
		WhiteLightController.getInstance().changeWhiteLight(mode, mListener);
	}

	/**
	 * Forwards the view mode unchanged to ViewModeController.
	 */
	public void setCurrentViewMode(int mode, OnViewModeListener mListener) {
		ViewModeController.getInstance().init(mBaseExInfo);
		ViewModeController.getInstance().setCmd(CMD_SETCURRENTVIEWMODE, mCmdListener);
		ViewModeController.getInstance().setCurrentViewMode(mode, mListener);
	}

	/**
	 * Reads the current view mode, tagged CMD_GETCURRENTVIEWMODE.
	 */
	public void getCurrentViewMode(OnViewModeListener mListener) {
		ViewModeController.getInstance().init(mBaseExInfo);
		ViewModeController.getInstance().setCmd(CMD_GETCURRENTVIEWMODE, mCmdListener);
		ViewModeController.getInstance().getCurrentViewMode(mListener);
	}

	/**
	 * Mount type is read through ViewModeController and reported to an OnMountTypeListener.
	 */
	public void getCurrentMountType(OnMountTypeListener mListener) {
		ViewModeController.getInstance().init(mBaseExInfo);
		ViewModeController.getInstance().setCmd(CMD_GETCURRENTMOUNTTYPE, mCmdListener);
		ViewModeController.getInstance().getCurrentMountType(mListener);
	}

	/**
	 * Renaming goes through DeviceInfoController with the camera type set first.
	 */
	public void setRename(String name, OnRenameListener mListener) {
		DeviceInfoController.getInstance().init(mBaseExInfo);
		DeviceInfoController.getInstance().setCmd(CMD_SETRENAME, mCmdListener);
		DeviceInfoController.getInstance().setCameraType(mCameraType);
		DeviceInfoController.getInstance().setRename(name, mListener);
	}

	/**
	 * Both type and value strings are forwarded unchanged to DateTimeController.
	 */
	public void setCameraDatetime(String type, String value, OnCameraDatetimeListener mListener) {
		DateTimeController.getInstance().init(mBaseExInfo);
		DateTimeController.getInstance().setCmd(CMD_SETCAMERADATETIME, mCmdListener);
		DateTimeController.getInstance().setCameraType(mCameraType);
		DateTimeController.getInstance().setCameraDatetime(type, value, mListener);
	}

	/**
	 * Reads the camera date and time with the camera type passed first.
	 */
	public void getCameraDatetime(OnGetCameraDatetimeListener mListener) {
		DateTimeController.getInstance().init(mBaseExInfo);
		DateTimeController.getInstance().setCmd(CMD_GETCAMERADATETIME, mCmdListener);
		DateTimeController.getInstance().setCameraType(mCameraType);
		DateTimeController.getInstance().getCameraDatetime(mListener);
	}

	/**
	 * Connection check done through a date request rather than a device info request, with the
	 * timezone forwarded unchanged.
	 */
	public void chkConnbyDate(int timezone, OnGetCameraDatetimeListener mListener) {
		DateTimeController.getInstance().init(mBaseExInfo);
		DateTimeController.getInstance().setCmd(CMD_CHKCONNBYDATE, mCmdListener);
		DateTimeController.getInstance().setCameraType(mCameraType);
		DateTimeController.getInstance().chkConnbyDate(timezone, mListener);
	}

	/**
	 * Reads the sound detection settings, with the camera type passed first.
	 */
	public void getSoundDetection(OnSoundDetectionListener mListener) {
		SoundDetectionController.getInstance().init(mBaseExInfo);
		SoundDetectionController.getInstance().setCmd(CMD_GETSOUNDDETECTION, mCmdListener);
		SoundDetectionController.getInstance().setCameraType(mCameraType);
		SoundDetectionController.getInstance().getSoundDetection(mListener);
	}

	/**
	 * Reads only the on or off state of sound detection.
	 */
	public void getSoundDetectionSwitch(OnSoundDetectionSwitchListener mListener) {
		SoundDetectionController.getInstance().init(mBaseExInfo);
		SoundDetectionController.getInstance().setCmd(CMD_GETSOUNDDETECTIONSWITCH, mCmdListener);
		SoundDetectionController.getInstance().setCameraType(mCameraType);
		SoundDetectionController.getInstance().getSoundDetectionSwitch(mListener);
	}

	/**
	 * Sends the switch together with occurInterval, both forwarded unchanged.
	 */
	public void setSoundDetectionSwitch(boolean enabled, int occurInterval, OnSoundDetectionSwitchListener mListener) {
		SoundDetectionController.getInstance().init(mBaseExInfo);
		SoundDetectionController.getInstance().setCmd(CMD_SETSOUNDDETECTIONSWITCH, mCmdListener);
		SoundDetectionController.getInstance().setCameraType(mCameraType);
		SoundDetectionController.getInstance().setSoundDetectionSwitch(enabled, occurInterval, mListener);
	}

	/**
	 * Writes the full sound detection settings map.
	 */
	public void setSoundDetection(Map<String, Object> mValue, OnSetSoundDetectionListener mListener) {
		SoundDetectionController.getInstance().init(mBaseExInfo);
		SoundDetectionController.getInstance().setCmd(CMD_SETSOUNDDETECTION, mCmdListener);
		SoundDetectionController.getInstance().setCameraType(mCameraType);
		SoundDetectionController.getInstance().setSoundDetection(mValue, mListener);
	}

	/**
	 * Maps to getThermalDetection on TempDetectionController.
	 */
	public void getTempDetection(OnTempDetectionListener mListener) {
		TempDetectionController.getInstance().init(mBaseExInfo);
		TempDetectionController.getInstance().setCmd(CMD_GETTEMPDETECTION, mCmdListener);
		TempDetectionController.getInstance().setCameraType(mCameraType);
		TempDetectionController.getInstance().getThermalDetection(mListener);
	}

	/**
	 * Maps to setThermalDetection, with the settings map forwarded unchanged.
	 */
	public void setTempDetection(Map<String, Object> mValue, OnTempDetectionListener mListener) {
		TempDetectionController.getInstance().init(mBaseExInfo);
		TempDetectionController.getInstance().setCmd(CMD_SETTEMPDETECTION, mCmdListener);
		TempDetectionController.getInstance().setCameraType(mCameraType);
		TempDetectionController.getInstance().setThermalDetection(mValue, mListener);
	}

	/**
	 * Reads only the on or off state of temperature detection.
	 */
	public void getTempDetectionSwitch(OnTempDetectionSwitchListener mListener) {
		TempDetectionController.getInstance().init(mBaseExInfo);
		TempDetectionController.getInstance().setCmd(CMD_GETTEMPDETECTIONSWITCH, mCmdListener);
		TempDetectionController.getInstance().setCameraType(mCameraType);
		TempDetectionController.getInstance().getTempDetectionSwitch(mListener);
	}

	/**
	 * Writes only the on or off state of temperature detection.
	 */
	public void setTempDetectionSwitch(boolean enabled, OnTempDetectionSwitchListener mListener) {
		TempDetectionController.getInstance().init(mBaseExInfo);
		TempDetectionController.getInstance().setCmd(CMD_SETTEMPDETECTIONSWITCH, mCmdListener);
		TempDetectionController.getInstance().setCameraType(mCameraType);
		TempDetectionController.getInstance().setTempDetectionSwitch(enabled, mListener);
	}

	/**
	 * The listener is registered before connect so updates started by connect have a receiver;
	 * stopGetStatusDetection ends it.
	 */
	public void getStatusDetection(boolean enabled, OnStatusDectionListener mListener) {
		BabyCamStatusController.getInstance().init(mBaseExInfo);
		BabyCamStatusController.getInstance().setCmd(CMD_GETSTATUSDETECTION, mCmdListener);
		BabyCamStatusController.getInstance().setOnStatusDectionListener(mListener);
		BabyCamStatusController.getInstance().connect();
	}

	/**
	 * Calls setStop without init or setCmd, so it acts on the status controller as
	 * getStatusDetection left it.
	 */
	public void stopGetStatusDetection() {
		BabyCamStatusController.getInstance().setStop();
	}

	/**
	 * Switch-style motion detection write taking sensitivity and grid string, reporting through
	 * OnMotionDetectionSwitchListener.
	 */
	public void setMotionDetection(boolean enabled, int sensitivity, String grids, OnMotionDetectionSwitchListener mListener) {
		MotionDetectionController.getInstance().init(mBaseExInfo);
		MotionDetectionController.getInstance().setCmd(CMD_SETMOTIONDETECTION, mCmdListener);
		MotionDetectionController.getInstance().setCameraType(mCameraType);
		MotionDetectionController.getInstance().setMotionDetection(enabled, sensitivity, grids, mListener);
	}

	/**
	 * Reads the full motion detection settings.
	 */
	public void getMotionDetection(OnMotionDetectionListener mListener) {
		MotionDetectionController.getInstance().init(mBaseExInfo);
		MotionDetectionController.getInstance().setCmd(CMD_GETMOTIONDETECTION, mCmdListener);
		MotionDetectionController.getInstance().setCameraType(mCameraType);
		MotionDetectionController.getInstance().getMotionDetection(mListener);
	}

	/**
	 * Reads only the switch state of motion detection.
	 */
	public void getMotionDetectionSwitch(OnMotionDetectionSwitchListener mListener) {
		MotionDetectionController.getInstance().init(mBaseExInfo);
		MotionDetectionController.getInstance().setCmd(CMD_GETMOTIONDETECTIONSWITCH, mCmdListener);
		MotionDetectionController.getInstance().setCameraType(mCameraType);
		MotionDetectionController.getInstance().getMotionDetectionSwitch(mListener);
	}

	/**
	 * Map-based overload; its results share CMD_SETMOTIONDETECTION with the other overload.
	 */
	public void setMotionDetection(Map<String, Object> mValue, OnSetMotionDetectionListener mListener) {
		MotionDetectionController.getInstance().init(mBaseExInfo);
		MotionDetectionController.getInstance().setCmd(CMD_SETMOTIONDETECTION, mCmdListener);
		MotionDetectionController.getInstance().setCameraType(mCameraType);
		MotionDetectionController.getInstance().setMotionDetection(mValue, mListener);
	}

	/**
	 * Reads recording settings through RecordingController.
	 */
	public void getSDcardRecordInfo(OnSDcardRecordInfoListener mListener) {
		RecordingController.getInstance().init(mBaseExInfo);
		RecordingController.getInstance().setCmd(CMD_GETSDCARDRECORDINFO, mCmdListener);
		RecordingController.getInstance().getSDcardRecordInfo(mListener);
	}

    /**
     * The caller's ICmdListener is passed on while mCmdListener is registered under
     * CMD_GETSDCARDRECORDINFO_EX.
     */
    public void getSDcardRecordInfoEx(ICmdListener mListener) {
        RecordingController.getInstance().init(mBaseExInfo);
        RecordingController.getInstance().setCmd(CMD_GETSDCARDRECORDINFO_EX, mCmdListener);
        RecordingController.getInstance().getSDcardRecordInfoEx(mListener);
    }

	/**
	 * The record type string is forwarded unchanged.
	 */
	public void setSDcardRecordInfo(String recordType, OnSDcardRecordInfoListener mListener) {
		RecordingController.getInstance().init(mBaseExInfo);
		RecordingController.getInstance().setCmd(CMD_SETSDCARDRECORDINFO, mCmdListener);
		RecordingController.getInstance().setSDcardRecordInfo(recordType, mListener);
	}

	/**
	 * Reports through OnNewExtenderModeListener, the same listener type as getNewExtenderMode.
	 */
	public void setExtenderMode(boolean turnon, OnNewExtenderModeListener mListener) {
		ExtenderModeController.getInstance().init(mBaseExInfo);
		ExtenderModeController.getInstance().setCmd(CMD_SETEXTENDERMODE, mCmdListener);
		ExtenderModeController.getInstance().setExtenderMode(turnon, mListener);
	}

	/**
	 * Reads extender mode through the older OnExtenderModeListener.
	 */
	public void getExtenderMode(OnExtenderModeListener mListener) {
		ExtenderModeController.getInstance().init(mBaseExInfo);
		ExtenderModeController.getInstance().setCmd(CMD_GETEXTENDERMODE, mCmdListener);
		ExtenderModeController.getInstance().getExtenderMode(mListener);
	}

	/**
	 * Reads extender mode through OnNewExtenderModeListener.
	 */
	public void getNewExtenderMode(OnNewExtenderModeListener mListener) {
		ExtenderModeController.getInstance().init(mBaseExInfo);
		ExtenderModeController.getInstance().setCmd(CMD_GETNEWEXTENDERMODE, mCmdListener);
		ExtenderModeController.getInstance().getNewExtenderMode(mListener);
	}

	/**
	 * Only hands SDCardController this controller's connection data and command id; it calls no
	 * SDCardController operation.
	 */
	public void initSDPlaybackController() {
	    SDCardController.getInstance().init(mBaseExInfo);
	    SDCardController.getInstance().setCmd(CMD_INITSDPLAYBACKCONTROLLER, mCmdListener);
    }

	/**
	 * Reads SD card status; the result goes to the caller's ICmdListener.
	 */
	public void getSDCardStatus(ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDCARDSTATUS, mCmdListener);
        SDCardController.getInstance().getSDCardStatus(mListener);
    }

	/**
	 * Reads what the camera does when the card is full.
	 */
	public void getSDFullAction(ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDFULLACTION, mCmdListener);
        SDCardController.getInstance().getSDFullAction(mListener);
    }

	/**
	 * The action string is forwarded unchanged.
	 */
	public void setSDFullAction(String action, ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_SETSDFULLACTION, mCmdListener);
        SDCardController.getInstance().setSDFullAction(action, mListener);
    }

	/**
	 * Format request sent through SDCardController, tagged CMD_SETSDFORMAT.
	 */
	public void setSDFormat(ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_SETSDFORMAT, mCmdListener);
        SDCardController.getInstance().setSDFormat(mListener);
    }

	/**
	 * The parameter map is forwarded unchanged.
	 */
	public void getSDCardList(Map<String, Object> param, ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDCARDLIST, mCmdListener);
        SDCardController.getInstance().getSDCardList(param, mListener);
    }

	/**
	 * The offset is forwarded unchanged to SDCardController.
	 */
	public void getSDPlaybackDateList(int offset, ICmdListener mListener) {
	    SDCardController.getInstance().init(mBaseExInfo);
	    SDCardController.getInstance().setCmd(CMD_GETSDPLAYBACKDATELIST, mCmdListener);
	    SDCardController.getInstance().getSDPlaybackDateList(offset, mListener);
    }

	/**
	 * Uses a date and offset for the time list query.
	 */
	public void getSDPlaybackTimeList(String date, int offset, ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDPLAYBACKTIMELIST, mCmdListener);
        SDCardController.getInstance().getSDPlaybackTimeList(date, offset, mListener);
    }

	/**
	 * Uses a time id and offset for the clip list query.
	 */
	public void getSDPlaybackClipList(String timeid, int offset, ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDPLAYBACKCLIPLIST, mCmdListener);
        SDCardController.getInstance().getSDPlaybackClipList(timeid, offset, mListener);
    }

	/**
	 * Returns the URL directly; mStreamPort is set on SDCardController first because the two HTTPS
	 * variants overwrite that port with mHttpsPort.
	 */
	public String getSDPlaybackDownloadUrl(String type, String fileid) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDPLAYBACKDOWNLOADURL, mCmdListener);
        SDCardController.getInstance().setStreamPort(mStreamPort);
        return SDCardController.getInstance().getSDPlaybackDownloadUrl(type, fileid);
    }
	
	/**
	 * Same port handling as getSDPlaybackDownloadUrl, building the player form of the URL.
	 */
	public String getPlayerSDPlaybackDownloadUrl(String type, String fileid) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDPLAYBACKDOWNLOADURL, mCmdListener);
        SDCardController.getInstance().setStreamPort(mStreamPort);
        return SDCardController.getInstance().getPlayerSDPlaybackDownloadUrl(type, fileid);
    }
	
	/**
	 * Sets the stream port to the HTTPS port so the URL uses it; a later plain URL call sets
	 * mStreamPort back.
	 */
	public String getSDPlaybackDownloadHttpsUrl(String type, String fileid) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDPLAYBACKDOWNLOADURL, mCmdListener);
        SDCardController.getInstance().setStreamPort(mBaseExInfo.mHttpsPort);
        return SDCardController.getInstance().getSDPlaybackDownloadHttpsUrl(type, fileid);
    }
	
	/**
	 * Player form of the HTTPS download URL, with the same port override.
	 */
	public String getPlayerSDPlaybackDownloadHttpsUrl(String type, String fileid) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_GETSDPLAYBACKDOWNLOADURL, mCmdListener);
        SDCardController.getInstance().setStreamPort(mBaseExInfo.mHttpsPort);
        return SDCardController.getInstance().getPlayerSDPlaybackDownloadHttpsUrl(type, fileid);
    }

	/**
	 * The parameter map of files to delete is forwarded unchanged.
	 */
	public void deleteFilesFromSDPlaybackList(Map<String, Object> param, ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_DELETEFILESFROMSDPLAYBACKLIST, mCmdListener);
        SDCardController.getInstance().deleteFilesFromSDPlaybackList(param, mListener);
    }

    /**
     * Record type, source and destination file names are forwarded unchanged.
     */
    public void setSDCardMusicUpload(String recordtype, String srcfile, String dstfile, ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_SETSDCARDMUSICUPLOAD, mCmdListener);
        SDCardController.getInstance().setSDCardMusicUpload(recordtype, srcfile, dstfile, mListener);
    }

    /**
     * The music list map is forwarded unchanged.
     */
    public void setSDCardMusicList(Map<String, Object> param, ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_SETSDCARDMUSICLIST, mCmdListener);
        SDCardController.getInstance().setSDCardMusicList(param, mListener);
    }

    /**
     * The play settings map is forwarded unchanged.
     */
    public void sdcardMusicPlay(Map<String, Object> settings, ICmdListener mListener) {
        SDCardController.getInstance().init(mBaseExInfo);
        SDCardController.getInstance().setCmd(CMD_SDCARDMUSICPLAY, mCmdListener);
        SDCardController.getInstance().sdcardMusicPlay(settings, mListener);
    }

    /**
     * Snapshot request through BitmapController; the image comes back through OnGetBitmap.
     */
    public void getBitmap(OnGetBitmap bitmapListener) {
        BitmapController.getInstance().init(mBaseExInfo);
        BitmapController.getInstance().setCmd(CMD_GETBITMAP, mCmdListener);
        BitmapController.getInstance().getBitmap(bitmapListener);
    }

    /**
     * Lists networks through WirelessController with the camera type set first.
     */
    public void getWirelessList(OnGetWirelessListListener mListener) {
        WirelessController.getInstance().init(mBaseExInfo);
        WirelessController.getInstance().setCmd(CMD_GETWIRELESSLIST, mCmdListener);
        WirelessController.getInstance().setCameraType(mCameraType);
        WirelessController.getInstance().getWirelessList(mListener);
    }

    /**
     * Applies the given WirelessInfo with the camera type set first.
     */
    public void setDeviceWireless(WirelessInfo wirelessInfo, OnSetWirelessListener mListener) {
        WirelessController.getInstance().init(mBaseExInfo);
        WirelessController.getInstance().setCmd(CMD_SETDEVICEWIRELESS, mCmdListener);
        WirelessController.getInstance().setCameraType(mCameraType);
        WirelessController.getInstance().setDeviceWireless(wirelessInfo, mListener);
    }

    /**
     * Closes access point mode, tagged CMD_CLOSEAPMODE.
     */
    public void closeAPMode(OnCloseAPModeListener mListener) {
        WirelessController.getInstance().init(mBaseExInfo);
        WirelessController.getInstance().setCmd(CMD_CLOSEAPMODE, mCmdListener);
        WirelessController.getInstance().setCameraType(mCameraType);
        WirelessController.getInstance().closeAPMode(mListener);
    }

    /**
     * Forwards the enable flag unchanged to setDeviceWirelessDisable.
     */
    public void setDeviceWirelessDisable(boolean enable, OnSetWirelessListener mListener) {
        WirelessController.getInstance().init(mBaseExInfo);
        WirelessController.getInstance().setCmd(CMD_SETDEVICEWIRELESSDISABLE, mCmdListener);
        WirelessController.getInstance().setCameraType(mCameraType);
        WirelessController.getInstance().setDeviceWirelessDisable(enable, mListener);
    }

    /**
     * Map-based wireless write, tagged with its own id CMD_SETDEVICEWIRELESSWITHMAP.
     */
    public void setDeviceWirelesswithMap(Map<String, Object> values, OnSetWirelessListener mListener) {
        WirelessController.getInstance().init(mBaseExInfo);
        WirelessController.getInstance().setCmd(CMD_SETDEVICEWIRELESSWITHMAP, mCmdListener);
        WirelessController.getInstance().setCameraType(mCameraType);
        WirelessController.getInstance().setDeviceWirelesswithMap(values, mListener);
    }

    /**
     * Reads the current wireless settings with the camera type set first.
     */
    public void getDeviceWireless(OnGetWirelessListener mListener) {
        WirelessController.getInstance().init(mBaseExInfo);
        WirelessController.getInstance().setCmd(CMD_GETDEVICEWIRELESS, mCmdListener);
        WirelessController.getInstance().setCameraType(mCameraType);
        WirelessController.getInstance().getDeviceWireless(mListener);
    }

    /**
     * Stream information comes from VideoController, with the camera type passed first.
     */
    public void getStreamInfo(ICmdListener mListener) {
        VideoController.getInstance().init(mBaseExInfo);
        VideoController.getInstance().setCmd(CMD_GETSTREAMINFO, mCmdListener);
        VideoController.getInstance().setCameraType(mCameraType);
        VideoController.getInstance().getStreamInfo(mListener);
    }

	/**
	 * Returns the last result recorded by mCmdListener for cmd, or null if none was stored; for
	 * example getCmdResult(24) reads key "24".
	 */
	public CmdResult getCmdResult(int cmd) {
		if (mCmdResult != null) {
			String key = cmd + "";
			Object mValue = mCmdResult.get(key);

			// A missing key yields null, so this also covers ids never requested or results
			// dropped for a non-positive cmd.
			if ((mValue != null) && CmdResult.class.isInstance(mValue)) {
				return (CmdResult) mValue;
			}
		}
		return null;
	}
}
