/*
 * Mutable record describing one device: network addresses (MAC, UPnP, tunnel and local IP with
 * ports), stream settings such as channel, rate and resolution, display state such as zoom and
 * online status, and a set of feature flags. Nearly every member is a plain getter or setter that
 * stores its value without checks. The one method with logic is initFeatures, which turns a
 * comma-separated list of numeric feature ids into true flags on the shared cam_features object.
 * Callers fill the record field by field, and no method links one field to another.
 */
package com.drarano.framework.protocol.nusp;

import com.drarano.framework.protocol.entity.BaseDevice;
import com.drarano.framework.protocol.entity.CameraType;

public class NVRDevice {
    private String mac;
    private String devInterface;
    private String site;
    private Integer mydlinkno;
    /**
     * Channel, bit, rate and capability numbers all default to 0 and are stored without range
     * checks.
     */
    private int mChannel = 0;
    private int mBit = 0;
    private int mRate = 0;
    private int mCap = 0;
    /**
     * Holds -1 until setIndex is called, so 0 is only ever a value a caller sets, never the
     * default.
     */
    private int mIndex = -1;
    private BaseDevice.DeviceType mDeviceType;
    private String devModel;
    private String devName;
    private String upnpIP;
    private Integer upnpPort = 0;
    private String mTunnelIP;
    private int mTunnelPort;
    private boolean mOnline;
    /**
     * Defaults to 1.0; setZoom stores any double, including zero or negative values.
     */
    private double zoom = 1.0;
    private String localIP;
    private int _videoParserType;
    private CameraType _camera_type;
    private int resolutionWidth;
    private int resolutionHeight;
    /**
     * Frame rate and throughput are kept as text, defaulting to "0.0", so callers must parse them
     * before doing arithmetic.
     */
    private String FPS = "0.0";
    private String KBPS = "0.0";
    private BaseDevice.AudioState mAudioState;
    /**
     * Starts as an empty string, while most other reference fields here start as null.
     */
    private String resolutionInfo = "";

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getInterface() {
        return devInterface;
    }

    public void setInterface(String devInterface) {
        this.devInterface = devInterface;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public Integer getMydlinkno() {
        return mydlinkno;
    }

    public void setMydlinkno(Integer mydlinkno) {
        this.mydlinkno = mydlinkno;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        this.mChannel = channel;
    }

    public int getBit() {
        return mBit;
    }

    public void setBit(int bit) {
        this.mBit = bit;
    }

    public int getRate() {
        return mRate;
    }

    public void setRate(int rate) {
        this.mRate = rate;
    }

    public int getCap() {
        return mCap;
    }

    public void setCap(int cap) {
        this.mCap = cap;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        this.mIndex = index;
    }

    public BaseDevice.DeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(BaseDevice.DeviceType deviceType) {
        this.mDeviceType = deviceType;
    }

    public String getDeviceModel() {
        return devModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.devModel = deviceModel;
    }

    public String getDeviceName() {
        return devName;
    }

    public void setDeviceName(String deviceName) {
        this.devName = deviceName;
    }

    public String getUpnpIP() {
        return upnpIP;
    }

    public void setUpnpIP(String upnpIP) {
        this.upnpIP = upnpIP;
    }

    /**
     * Unboxes upnpPort, so this returns 0 by default but throws NullPointerException after
     * setUpnpPort(null).
     */
    public int getUpnpPort() {
        return upnpPort;
    }

    public void setUpnpPort(Integer upnpPort) {
        this.upnpPort = upnpPort;
    }
    
    public CameraType get_camera_type() {
        return _camera_type;
    }

    public void set_camera_type(CameraType _camera_type) {
        this._camera_type = _camera_type;
    }

    public boolean getOnline() {
        return mOnline;
    }

    public void setOnline(boolean online) {
        this.mOnline = online;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public int get_videoParserType() {
        return _videoParserType;
    }

    public void set_videoParserType(int videoParserType) {
        this._videoParserType = videoParserType;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public void setResolutionWidth(int resolutionWidth) {
        this.resolutionWidth = resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }

    public void setResolutionHeight(int resolutionHeight) {
        this.resolutionHeight = resolutionHeight;
    }

    public String getResolutionInfo() {
        return resolutionInfo;
    }

    public void setResolutionInfo(String resolutionInfo) {
        this.resolutionInfo = resolutionInfo;
    }


    public String getFPS() {
        return FPS;
    }

    public void setFPS(String FPS) {
        this.FPS = FPS;
    }

    public String getKBPS() {
        return KBPS;
    }

    public void setKBPS(String KBPS) {
        this.KBPS = KBPS;
    }

    public BaseDevice.AudioState getAudioState() {
        return mAudioState;
    }

    public void setAudioState(BaseDevice.AudioState audioState) {
        this.mAudioState = audioState;
    }

    /**
     * Features is an inner class, so each NVRDevice builds its own throwaway BaseDevice just to
     * create it. initFeatures only ever sets its flags to true.
     */
    public BaseDevice.Features cam_features = (new BaseDevice()).new Features();

    /**
     * Does nothing beyond the field initialisers, so a new object has the defaults above and a
     * fresh Features set.
     */
    public NVRDevice() {

    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public String getTunnelIp() {
        return mTunnelIP;
    }

    public void setTunnelIp(String ip) {
        mTunnelIP = ip;
    }

    public int getTunnelPort() {
        return mTunnelPort;
    }

    public void setTunnelPort(int port) {
        mTunnelPort = port;
    }

    /**
     * Each token is trimmed, blank tokens are skipped, and ids with no matching case are ignored.
     * Flags are only ever set to true, so a second call adds to earlier flags and never clears
     * them. Example: "1, 12,,5000" sets basic and ptz and ignores both the blank token and 5000. A
     * null argument throws NullPointerException.
     */
    public void initFeatures(String strFea) {
        // split drops trailing empty strings, and an empty input yields a single empty token,
        // which the length check below skips.
        String[] fea = strFea.split(",");
        for (int i = 0; i < fea.length; i++) {
            String strfea = fea[i].trim();
            if (strfea == null || strfea.length() == 0)
                continue;

            // A token that is not a decimal integer, such as "abc", throws NumberFormatException
            // out of the method. Flags set by earlier tokens in the same call stay set.
            int id = Integer.parseInt(strfea);
            switch (id) {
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
                case 26:
                    cam_features.speaker = true;
                    break;
                case 34:
                    cam_features.bluetooth = true;
                    break;
                case 29:
                    cam_features.supportEthernet = true;
                    cam_features.bluetooth = true;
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
                case 1101:
                    cam_features.localRecorgingStream = true;
                    break;
            }
        }
    }

    /**
     * Returns the live Features object, so a caller who changes its flags changes this device's
     * flags.
     */
    public BaseDevice.Features getCam_features() {
        return cam_features;
    }

    /**
     * Replaces the whole feature set, so later initFeatures calls write into the new object. After
     * a null here, initFeatures throws NullPointerException on the first id it matches.
     */
    public void setCam_features(BaseDevice.Features cam_features) {
        this.cam_features = cam_features;
    }
}
