/*
 * Holds the client-side state of one device: stream statistics, HD and resolution switching,
 * audio, push, firmware upgrade, camera type, connection type, PTZ data and a feature set. Most
 * members are plain getters and setters over private fields with no checks, so each value stays as
 * a caller last wrote it. initFeatures is the one step with logic. It turns a comma-separated list
 * of numeric codes into true flags on the Features object that callers read through cam_features
 * or getCam_features. Each device also owns a PtzInfo created with it, reached through getPtzInfo.
 */
package com.drarano.framework.protocol.entity;

import com.drarano.framework.protocol.common.Device;

import java.util.ArrayList;
import java.util.List;

public class BaseDevice extends Device{

	/**
	 * Held per device through getAudioState and setAudioState; mAudioState is null until first
	 * set.
	 */
	public static enum AudioState {
		STATE_SHUTDOWN, STATE_TIMEOUT, STATE_NORMAL
	};

	public static enum ResolutionType{
		P240, P480, P720, P1080;

		/**
		 * Steps up one resolution and wraps at the top, so next(P720) gives P1080 and next(P1080)
		 * gives P240. A null argument throws NullPointerException at the switch. Every enum value
		 * has a case, so the trailing return is reached by none of them.
		 */
		public static ResolutionType next(ResolutionType resolutionType){
			switch (resolutionType){
			case P240:
				return P480;
			case P480:
				return P720;
			case P720:
				return P1080;
			case P1080:
				return P240;
			}
			return P240;
		}
	};

	/**
	 * Stored by setDeviceType; deviceType is null until set, not UNKNOWN_DEVICE.
	 */
	public static enum DeviceType{
		CAMERA_DEVICE,
		NAS_DEVICE,
		NVR_DEVICE,
		ROUTER_DEVICE,
		GATEWAY_DEVICE,
		SMARTPLUG_DEVICE,
		MOTIONSENSOR_DEVICE,
		CONTACT_DEVICE,
		PIR_DEVICE,
		UNKNOWN_DEVICE
	}
	private int bit;
	private int channel;
	private boolean _hd;
	private boolean _stream_parse_942;
	private boolean _stream_parse_940l;
	private boolean _stream_parse_11x;
	/**
	 * Frame rate and bit rate are held as text and start at "0.0", not null.
	 */
	private String FPS = "0.0";
	private String KBPS = "0.0";
	private int rate;
	private int resolutionWidth;
	private int resolutionHeight;
	private String resolutionInfo = "";
	/**
	 * Starts at 1.0; setZoom stores any value without bounds.
	 */
	private double zoom = 1.0;
	private AudioState mAudioState;
	private boolean openedPush;
	private boolean selectedOpenPush;
	/**
	 * Starts at 0 and is stored as given; no range is enforced.
	 */
	private int fw_upgrading_progress = 0;
	private boolean _fw_upgrading;
	private boolean fw_must_upgrade = false;
	/**
	 * False until setCanHDSwitch is called; canHDSwitch only reads it.
	 */
	private boolean m_canHDSwitch = false;
	private ResolutionType m_resolutionType;
	private boolean _first_tap;
	private String _hw_ver;
	private boolean _fw_uptodate;
	private String _fw_ver;
	private String _agent_ver;
	private boolean _sd_recording;
	private boolean _support_email;
	private boolean _MDSchedule;
	private CameraType _camera_type;
	private boolean is_full_duplex_on; // camera in full duplex mode or not
	private String tempAccount;
	private String tempPassword;
	private int _videoParserType;
	/**
	 * Starts as TUNNEL_CONN_TYPE_UNKNOW rather than null, so getConnType returns a value before
	 * setConnType is ever called.
	 */
	private Device.TunnelConnType mConnType = Device.TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW;

	/**
	 * An inner, non-static class, so each Features instance is tied to a BaseDevice. Every flag
	 * starts false, and initFeatures only ever sets flags to true.
	 */
	public class Features {
		public boolean nightMode = false;
		public boolean sdPlayback = false;
		public boolean ptz = false;
		public boolean viewMode = false;
		public boolean twowayAudio = false;
		public boolean fullDuplex = false;
		public boolean extendMode = false;
		public boolean pir = false;
		public boolean lullaby = false;
		public boolean whiteLight = false;
		public boolean ledLight = false;
		public boolean speaker = false;
		public boolean motionDetection = false;
		public boolean soundDetection = false;
		public boolean temperatureDetection = false;
		public boolean babycamDetection = false;
		public boolean supportEvent = false;
		public boolean supportWifi = false;
		public boolean supportEthernet = false;
		public boolean privacyMode = false;
		public boolean basic = false;
		public boolean wifi2_4g = false;
		public boolean wifi5g = false;
		public boolean internet = false;
		public boolean shareport = false;
		public boolean dcp = false;
		public boolean hnap = false;
		public boolean bluetooth = false;
		public boolean cloudNVR = false;
		public boolean cloudNVRAgent = false;
		public boolean localRecording = false;
		public boolean localRecorgingStream = false;
		public boolean localRecordingSDCard = false;
	}
	
	private boolean localDevice = false;
	private ArrayList<ResolutionType> hdSwitchList;
	private DeviceType deviceType;
	private boolean audioTypeIsG711;

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	
	public boolean isAudioTypeIsG711() {
		return audioTypeIsG711;
	}

	public void setAudioTypeIsG711(boolean audioTypeIsG711) {
		this.audioTypeIsG711 = audioTypeIsG711;
	}

	/**
	 * Returns the stored list itself, so a caller's changes affect this device; it is null until
	 * setHdSwitchList is called.
	 */
	public ArrayList<ResolutionType> getHdSwitchList() {
		return hdSwitchList;
	}

	public void setHdSwitchList(ArrayList<ResolutionType> hdSwitchList) {
		this.hdSwitchList = hdSwitchList;
	}

	public boolean getFullDuplexStatus() {
		return is_full_duplex_on;
	}

	public void setFullDuplexStatus(boolean isOn) {
		is_full_duplex_on = isOn;
	}

	public boolean get_hd() {
		return _hd;
	}

	public void set_hd(boolean _hd) {
		this._hd = _hd;
	}

	public void setCanHDSwitch(boolean canHDSwitch) {
		m_canHDSwitch = canHDSwitch;
	}

	public boolean canHDSwitch() {
		return m_canHDSwitch;
	}

	public ResolutionType getResolutionType() {
		return m_resolutionType;
	}

	public void setResolutionType(ResolutionType type) {
		m_resolutionType = type;
	}

	public int getBit() {
		return bit;
	}

	public int getChannel() {
		return channel;
	}

	public int get_videoParserType() {
		return _videoParserType;
	}

	public String getFPS() {
		return FPS;
	}

	public String getKBPS() {
		return KBPS;
	}

	public int getRate() {
		return rate;
	}

	public int getResolutionHeight() {
		return resolutionHeight;
	}

	public String getResolutionInfo() {
		return resolutionInfo;
	}

	public int getResolutionWidth() {
		return resolutionWidth;
	}


	public String getTempAccount() {
		return tempAccount;
	}

	public String getTempPassword() {
		return tempPassword;
	}

	public double getZoom() {
		return zoom;
	}

	public void set_videoParserType(int _videoParserType) {
		this._videoParserType = _videoParserType;
	}

	public void setBit(int bit) {
		this.bit = bit;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setFPS(String fPS) {
		FPS = fPS;
	}

	public void setKBPS(String kBPS) {
		KBPS = kBPS;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setResolutionHeight(int resolutionHeight) {
		this.resolutionHeight = resolutionHeight;
	}

	public void setResolutionInfo(String resolutionInfo) {
		this.resolutionInfo = resolutionInfo;
	}

	public void setResolutionWidth(int resolutionWidth) {
		this.resolutionWidth = resolutionWidth;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public AudioState getAudioState() {
		return mAudioState;
	}

	public void setAudioState(AudioState state) {
		mAudioState = state;
	}


	public boolean isOpenedPush() {
		return openedPush;
	}

	public void setOpenedPush(boolean openedPush) {
		this.openedPush = openedPush;
	}

	public boolean isSelectedOpenPush() {
		return selectedOpenPush;
	}

	public void setSelectedOpenPush(boolean openPush) {
		this.selectedOpenPush = openPush;
	}

	public int get_fw_upgrading_progress() {
		return fw_upgrading_progress;
	}
	public void set_fw_upgrading_progress(int p) {
		fw_upgrading_progress = p;
	}
	public boolean is_fw_upgrading() {
		return _fw_upgrading;
	}
	public void set_fw_upgrading(boolean is) {
		_fw_upgrading = is;
	}

	public boolean get_fw_must_upgrade(){
		return fw_must_upgrade;
	}
	public void set_fw_must_upgrade(boolean b){
		fw_must_upgrade = b;
	}
	public boolean is_first_tap(){
		return _first_tap;
	}
	public void set_first_tap(boolean first_tap){
		_first_tap = first_tap;
	}

	public String get_hw_ver(){
		return _hw_ver;
	}
	public void set_hw_ver(String hw_ver){
		_hw_ver = hw_ver;
	}

	/**
	 * The base copy of the up-to-date flag; AdvancedDevice copies it into its own field on each
	 * isfw_uptodate call.
	 */
	public boolean is_fw_uptodate(){
		return _fw_uptodate;
	}
	public void set_fw_uptodate(boolean fwUpToDate){
		_fw_uptodate = fwUpToDate;
	}

	public String get_fw_ver(){
		return _fw_ver;
	}
	public void set_fw_ver(String fw_ver){
		_fw_ver = fw_ver;
	}
	
	public String get_agent_ver(){
		return _agent_ver;
	}
	public void set_agent_ver(String a_ver){
		_agent_ver = a_ver;
	}

	public boolean is_sd_recording(){
		return _sd_recording;
	}
	public void set_sd_recording(boolean enable){
		_sd_recording = enable;
	}

	public boolean is_support_email(){
		return _support_email;
	}
	public void set_support_email(boolean enable){
		_support_email = enable;
	}

	public boolean is_MDSchedule(){
		return _MDSchedule;
	}

	public void set_MDSchedule(boolean enable){
		_MDSchedule = enable;
	}

	/**
	 * Null until set_camera_type is called.
	 */
	public CameraType get_camera_type(){
		return _camera_type;
	}
	public void set_camera_type(CameraType type){
		_camera_type = type;
	}

	public boolean is_stream_parse_942() {
		return _stream_parse_942;
	}
	public void set_stream_parse_942(boolean _stream_parse_942) {
		this._stream_parse_942 = _stream_parse_942;
	}

	public boolean is_stream_parse_940l() {
		return _stream_parse_940l;
	}
	public void set_stream_parse_940l(boolean _stream_parse_940l) {
		this._stream_parse_940l = _stream_parse_940l;
	}
	public boolean is_stream_parse_11x() {
		return _stream_parse_11x;
	}
	public void set_stream_parse_11x(boolean _stream_parse_11x) {
		this._stream_parse_11x = _stream_parse_11x;
	}
	
	public void setConnType(TunnelConnType connType) {
		this.mConnType = connType;
	}

	public TunnelConnType getConnType() {
		return this.mConnType;
	}
	
	/**
	 * Null until setProfileInfos is called; the getter hands back the stored list itself.
	 */
	private List<ProfileInfo> profileInfos;
	public List<ProfileInfo> getProfileInfos() {
		return profileInfos;
	}

	public void setProfileInfos(List<ProfileInfo> profileInfos) {
		this.profileInfos = profileInfos;
	}

	public boolean isLocalDevice() {
		return localDevice;
	}

	public void setLocalDevice(boolean localDevice) {
		this.localDevice = localDevice;
	}
	
	/**
	 * Splits the text on commas, trims each token and skips empty ones, so "1, 7,,12" sets basic,
	 * motionDetection and ptz. Codes with no case, such as 6 or 16, are ignored. Flags are only
	 * set, never cleared, so repeated calls add up. A null argument throws NullPointerException. A
	 * non-numeric token throws NumberFormatException after earlier tokens have already set their
	 * flags.
	 */
	public void initFeatures(String feature) {

		String[] f = feature.split(",");

		String tmp;

		for (int i = 0; i < f.length; i++) {

			tmp = f[i].trim(); 
			
			if (tmp == null || tmp.length() ==0)
				continue;

			// parseInt accepts a leading sign, so a token such as "-3" parses and then matches no
			// case, like any other unmapped code.
			int type = Integer.parseInt(tmp);
			// Writes go to whatever Features object cam_features holds at call time, including one
			// set earlier through setCam_features. No code here sets babycamDetection or
			// shareport, so they stay false unless written directly.
			switch (type) {
			case 1:
				cam_features.basic = true;
				break;
			case 2:
				cam_features.wifi2_4g = true;
				break;
			case 3:
				cam_features.wifi5g = true;
				break;
			case 4:
				cam_features.internet = true;
				break;
			case 5:
				cam_features.supportEvent = true;
				break;
			case 7:
				cam_features.motionDetection = true;
				break;
			case 8:
				cam_features.nightMode = true;
				break;
			case 9:
				cam_features.sdPlayback = true;
				break;
			case 10:
				cam_features.twowayAudio = true;
				break;
			case 11:
				cam_features.soundDetection = true;
				break;
			case 12:
				cam_features.ptz = true;
				break;
			case 13:
				cam_features.extendMode = true;
				break;
			case 14:
				cam_features.viewMode = true;
				break;
			case 15:
				cam_features.pir = true;
				break;
			case 18:
				cam_features.temperatureDetection = true;
				break;
			case 19:
				cam_features.lullaby = true;
				break;
			case 20:
				cam_features.fullDuplex = true;
				break;
			case 21:
				cam_features.whiteLight = true;
				break;
			case 23:
				cam_features.ledLight = true;
				break;
			case 24:
				cam_features.supportWifi = true;
				break;
			case 26:
				cam_features.speaker = true;
				break;
			case 29:
				cam_features.supportEthernet = true;
				break;
			case 34:
				cam_features.bluetooth = true;
				break;
			case 38:
				cam_features.privacyMode = true;
				break;
			case 309:
				cam_features.dcp = true;
				break;
			case 310:
				cam_features.hnap = true;
				break;
			case 1000:
				cam_features.cloudNVR = true;
				break;
			case 1001:
				cam_features.cloudNVRAgent = true;
				break;
			case 1100:
				cam_features.localRecording = true;
				break;
			case 1102:
				cam_features.localRecordingSDCard = true;
				break;
			case 1101:
				cam_features.localRecorgingStream = true;
				break;
			}
		}
	}

	/**
	 * Created with the device and public, so callers may read or replace it directly; setting it
	 * to null makes initFeatures throw.
	 */
	public Features cam_features = new Features();	
	public Features getCam_features() {
		return cam_features;
	}

	public void setCam_features(Features cam_features) {
		this.cam_features = cam_features;
	}
	
	/**
	 * Each device owns its own PtzInfo with every value at -1. There is no setter, so callers
	 * change it in place.
	 */
	private PtzInfo ptzInfo = new PtzInfo();

	public PtzInfo getPtzInfo() {
		return ptzInfo;
	}
	
	/**
	 * Null until setUsedPf; nothing checks that it belongs to profileInfos.
	 */
	private ProfileInfo usedPf ;

	public ProfileInfo getUsedPf() {
		return usedPf;
	}

	public void setUsedPf(ProfileInfo usedPf) {
		this.usedPf = usedPf;
	}
	
	/**
	 * Starts at 0 and is stored without checks.
	 */
	private long lat = 0;

	public void setLat(long paramLong) {
		this.lat = paramLong;
	}

	public long getLat() {
		return this.lat;
	}
	
	

}
