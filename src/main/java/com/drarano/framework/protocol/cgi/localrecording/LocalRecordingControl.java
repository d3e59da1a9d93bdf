/*
 * Per-device front end for the shared LocalRecording singleton. It keeps its own copy of the
 * connection settings in a BaseExInfo, plus a device number. Every public request method first
 * calls initData to load both into the singleton. It then forwards the caller's parameters and
 * listener to the singleton method of the same name and returns that method's result. Because the
 * singleton is shared, this reload before each call is what ties a request to this controller's
 * device. setDeviceInfo may be called again at any time to change the settings the next call uses.
 */
package com.drarano.framework.protocol.cgi.localrecording;

import com.drarano.framework.protocol.common.BaseExInfo;

import java.util.HashMap;

public class LocalRecordingControl
{
    /**
     * Device number pushed into the singleton before each request; every setDeviceInfo call
     * replaces it.
     */
    private int mMyNO                                  = 0;
    private String     mId                                    = "admin";
    private String     mPass                                  = "";
    private String     mIP                                    = "192.168.0.1";
    private int        nPort                                  = 0;
    private boolean mIsHttps;
    BaseExInfo.CONN_TYPE mConnType;
    /**
     * This controller's own settings object, created on the first setDeviceInfo and then reused,
     * so it is non-null once construction finishes. copyData overwrites its fields each time. A
     * null info leaves the earlier values, or the BaseExInfo defaults, in place.
     */
    BaseExInfo mBaseExInfo;
    int mHttpPort;
    int mHttpsPort;
    /**
     * The constructor only applies setDeviceInfo, so a controller can take requests as soon as it
     * exists.
     */
    public LocalRecordingControl(int MyNO, BaseExInfo info)
    {
        setDeviceInfo(MyNO,info);

    }

    /**
     * Copies field values from info instead of keeping info itself, so later edits to the caller's
     * object are not seen until setDeviceInfo runs again.
     */
    public void setDeviceInfo(int MyNO, BaseExInfo info)
    {
        mMyNO = MyNO;
        if(mBaseExInfo == null)
        {
            mBaseExInfo = new BaseExInfo();
        }
        BaseExInfo.copyData(mBaseExInfo,info);

    }
    /**
     * Unlike the other forwarding methods, this one returns no status value to its caller.
     */
    public void getPlayListInfo(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        LocalRecording.getInstance().getPlayListInfo(listInfo,onLiveViewListener);

    }

    /**
     * Takes no request map; getUnbindMapping, getAutoDiscover, getLocalRecordingConfig and
     * unbindSetting use the same listener-only form.
     */
    public int login(LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().login(onLiveViewListener);
    }
    /**
     * This and the following map-taking methods hand the caller's map object and listener straight
     * to the singleton method of the same name. Which keys are read, and what the returned int
     * means, is decided there.
     */
    public int getPlayList(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().getPlayList(listInfo,onLiveViewListener);
    }
    public int queryStartTime(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().queryStartTime(listInfo,onLiveViewListener);
    }
    public int queryEvent(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().queryEvent(listInfo,onLiveViewListener);
    }
    public int queryTimeRange(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().queryTimeRange(listInfo,onLiveViewListener);
    }
    public int getPreimage(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().getPreimage(listInfo,onLiveViewListener);
    }
    public int queryList(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().queryList(listInfo,onLiveViewListener);
    }
    public int queryUsedTime(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().queryUsedTime(listInfo,onLiveViewListener);
    }
    public int createClip(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().createClip(listInfo,onLiveViewListener);
    }
    public int deleteClip(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().deleteClip(listInfo,onLiveViewListener);
    }
    public int renameClip(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().renameClip(listInfo,onLiveViewListener);
    }
    public int getClipStatus(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().getClipStatus(listInfo,onLiveViewListener);
    }
    public int queryBoarding(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().queryBoarding(listInfo,onLiveViewListener);
    }
    public int uploadClip(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().uploadClip(listInfo,onLiveViewListener);
    }
    public int setEventNotify(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().setEventNotify(listInfo,onLiveViewListener);
    }
    public int initMapping(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().initMapping(listInfo,onLiveViewListener);
    }
    public int setThreshold(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().setThreshold(listInfo,onLiveViewListener);
    }

    public int queryThreshold(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().queryThreshold(listInfo,onLiveViewListener);
    }

    public int downloadEventClip(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().downloadEventClip(listInfo,onLiveViewListener);
    }

    public int unbindMapping(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().unbindMapping(listInfo,onLiveViewListener);
    }

    public int getUnbindMapping(LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().getUnbindMapping(onLiveViewListener);
    }

    public int QueryRecordRange(HashMap<String, String> listInfo, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().QueryRecordRange(listInfo,onLiveViewListener);
    }


    public int getAutoDiscover(LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().getAutoDiscover(onLiveViewListener);
    }

    /**
     * Same pattern as the others; the map is named info here but is passed through the same way.
     */
    public int setLocalRecordingConfig(HashMap<String, String> info, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().setLocalRecordingConfig(info,onLiveViewListener);
    }

    public int getLocalRecordingConfig(LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().getLocalRecordingConfig(onLiveViewListener);
    }

    public int lockProfile(HashMap<String, String> info, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().lockProfile(info,onLiveViewListener);
    }

    public int unlockProfile(HashMap<String, String> info, LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().unlockProfile(info,onLiveViewListener);
    }

    public int unbindSetting(LocalRecording.OnLocalRecordingListener onLiveViewListener)
    {
        initData();
        return LocalRecording.getInstance().unbindSetting(onLiveViewListener);
    }
    /**
     * Runs before every request because LocalRecording is one shared instance. If two controllers
     * for different devices interleave calls, skipping this would leave the singleton holding
     * whichever controller touched it last. The object handed over is this controller's own
     * mBaseExInfo, not the caller's.
     */
    private void initData()
    {
        LocalRecording.getInstance().init(mBaseExInfo);
        LocalRecording.getInstance().setMydlinkno(mMyNO);
    }
}
