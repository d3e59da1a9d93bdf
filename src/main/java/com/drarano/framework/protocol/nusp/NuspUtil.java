/*
 * Builds NUSP requests for a recorder and sends each one on its own worker thread, which reports
 * the outcome to a NuspCmdRspListener. Login must run first: it stores the base URL and port that
 * every later request appends to, and it resets the sequence counter. describe stores the device
 * whose number setup and play reuse, so streaming goes describe, then setup, then play.
 * Connections from login and setup stay open after their reply and are closed later through close
 * and stopStream; every other connection is closed once the listener returns.
 */
package com.drarano.framework.protocol.nusp;

import com.drarano.framework.misc.log.L;
import com.drarano.framework.protocol.common.Utils;

import java.io.IOException;

public class NuspUtil
{
    private String TAG = "NuspUtil";

    public static final int NUSP_CMD = 0;
    public static final int NUSP_CMD_ERROR = -1;
    public static final int NUSP_CMD_LOGIN = 1;
    public static final int NUSP_CMD_QUERYIODEVICE = 2;
    public static final int NUSP_CMD_QUERYDEVICE_ONLINE = 3;
    public static final int NUSP_CMD_PTZ = 4;
    public static final int NUSP_CMD_DESCRIBE = 5;
    public static final int NUSP_CMD_SETUP = 6;
    public static final int NUSP_CMD_PLAY = 7;
    public static final int NUSP_CMD_TEARDOWN = 8;

    /**
     * Each request replaces the thread stored here; close never touches this one, since its
     * connection is already closed when its run ends.
     */
    private sendCmd mSendCmdThread;
    private sendCmd mSendCtrlThread;
    private sendCmd mSendStreamThread;

    /**
     * CSeq counter: Login resets it and sends 0, so a following queryIODevice then
     * performPTZAction send 1 and 2; the other requests send fixed CSeq values or none.
     */
    private int mSeq;
    private String mUrl;
    private String mUserName;
    private String mPassword;
    private String mPortString;
    private NuspCmdRspListener mCmdListener;
    /**
     * Set by describe, getCamerasOnlineState, performPTZAction and teardown, and captured by each
     * sendCmd at the moment it is created.
     */
    private NVRDevice mDevice;

    public NuspUtil(String user, String password, NuspCmdRspListener listener)
    {
        mUserName = user;
        mPassword = password;
        mCmdListener = listener;
    }

    /**
     * Takes effect only at the next Login, because the password is read when the login request is
     * built.
     */
    public void setAuth(String user, String password)
    {
        mUserName = user;
        mPassword = password;
    }

    /**
     * Threads already started keep the listener they were built with.
     */
    public void setListener(NuspCmdRspListener listener)
    {
        mCmdListener = listener;
    }

    public void stopStream()
    {
        // Closes the connection that setup left open for the stream.
        if (mSendStreamThread != null) mSendStreamThread.close();
    }

    public void close()
    {
        stopStream();
        if (mSendCtrlThread != null) mSendCtrlThread.close();
    }

    public void Login(String url, String port)
    {
        NuspRequest req = new NuspRequest();

        L.d(TAG, "Login", "connnect");

        mSeq = 0;
        mUrl = url;
        mPortString = port;

        L.i(TAG, "Login", "control --> USERLOGIN " + mUserName);

        // These bytes are passed to the login thread as the request body; their length, or 0 when
        // the call returns null, goes in Password-Length.
        byte[] outdata = Utils.sboxCrypt(mPassword, null);

        req.setRequestMethod("USERLOGIN");
        req.setRequestProperty("CSeq", Integer.toString(mSeq++));
        req.setRequestProperty("Username", mUserName);
        req.setRequestProperty("Password-Length", Integer.toString(outdata != null ? outdata.length : 0));
        req.setRequestProperty("HasTextSession", "1");
        req.setRequestProperty("NUSP-Version", "2.0");
        req.setRequestProperty("ClientCodepageCap", "65001");
        req.setSoTimeOut(20000);
        mSendCtrlThread = new sendCmd(NUSP_CMD_LOGIN, mUrl, mPortString, req, mCmdListener, outdata);
        mSendCtrlThread.start();
    }

    public void queryIODevice(String session)
    {
        L.d(TAG, "queryIODevice", "control --> QUERYIODEV");
        NuspRequest req = new NuspRequest();
        req.setRequestMethod("QUERYIODEV");
        req.setRequestProperty("CSeq", Integer.toString(mSeq++));
        req.setRequestProperty("User-Session-No", session);

        mSendCmdThread = new sendCmd(NUSP_CMD_QUERYIODEVICE, mUrl, mPortString, req, mCmdListener);
        mSendCmdThread.start();
    }

    public void getCamerasOnlineState(NVRDevice nvr)
    {
        L.d(TAG, "getCamerasOnlineState", "getCamerasOnlineState = " + nvr.getDeviceModel());
        NuspRequest req = new NuspRequest();
        req.setRequestMethod("DESCRIBE");
        req.setRequestProperty("CSeq", "0");
        req.setRequestProperty("Accept", "application/h264");

        String url = mUrl;
        // For example, a base URL of "host/" and a cap of "4" give "host/live#4_Low".
        url += "live#" + nvr.getCap() + "_Low";
        mDevice = nvr;

        mSendCmdThread = new sendCmd(NUSP_CMD_QUERYDEVICE_ONLINE, url, mPortString, req, mCmdListener);
        mSendCmdThread.start();
    }

    public void performPTZAction(NVRDevice nvr, String action, String sesison)
    {
        L.d(TAG, "performPTZAction", "performPTZAction = " + action);
        NuspRequest req = new NuspRequest();
        req.setRequestMethod("PTZCONTROL");
        req.setRequestProperty("CSeq", Integer.toString(mSeq++));
        req.setRequestProperty("User-Session-No", sesison);
        req.setRequestProperty("Control", action);

        mDevice = nvr;
        String url = mUrl;
        url += "live#" + mDevice.getCap();

        mSendCmdThread = new sendCmd(NUSP_CMD_PTZ, url, mPortString, req, mCmdListener);
        mSendCmdThread.start();
    }

    public void describe(NVRDevice nvr)
    {
        L.d(TAG, "describe", "stream --> DESCRIBE");
        NuspRequest req = new NuspRequest();
        req.setVersion("NUSP/2.0");
        req.setRequestMethod("DESCRIBE");
        req.setRequestProperty("CSeq", "0");
        req.setRequestProperty("Accept", "application/h264");

        mDevice = nvr;
        String url = mUrl;
        url += "live#" + mDevice.getMydlinkno() + "_Low";

        mSendCmdThread = new sendCmd(NUSP_CMD_DESCRIBE, url, mPortString, req, mCmdListener);
        mSendCmdThread.start();
    }

    public void setup(String session)
    {
        L.d(TAG, "setup", "stream --> SETUP");
        NuspRequest req = new NuspRequest();
        req.setVersion("NUSP/2.0");
        req.setRequestMethod("SETUP");
        req.setRequestProperty("User-Session-No", session);

        req.setRequestProperty("Transport", "TCP");
        req.setRequestProperty("EnableVideo", "1");
        req.setRequestProperty("EnableAudio", "0");
        // Integer.MAX_VALUE milliseconds means reads on the long-lived stream connection
        // practically never time out.
        req.setSoTimeOut(Integer.MAX_VALUE);

        // Uses whatever device mDevice last held, normally stored by describe; if no device was
        // ever stored, this line throws a NullPointerException.
        String url = mUrl;
        url += "live#" + mDevice.getMydlinkno() + "_Low";

        // Kept in mSendStreamThread so stopStream can close this connection later.
        mSendStreamThread = new sendCmd(NUSP_CMD_SETUP, url, mPortString, req, mCmdListener);
        mSendStreamThread.start();
    }

    public void play(String session)
    {
        L.d(TAG, "play", "stream --> PLAY");
        NuspRequest req = new NuspRequest();
        req.setVersion("NUSP/2.0");
        req.setRequestMethod("PLAY");
        req.setRequestProperty("CSeq", "2");
        req.setRequestProperty("Session", session);
        req.setRequestProperty("Transport", "TCP");

        String url = mUrl;
        url += "live#" + mDevice.getMydlinkno() + "_Low";

        mSendCmdThread = new sendCmd(NUSP_CMD_PLAY, url, mPortString, req, mCmdListener);
        mSendCmdThread.start();
    }

    public void teardown(NVRDevice nvr, String session)
    {
        L.d(TAG, "teardown", "teardown");

        String url = mUrl;
        url += "live#" + nvr.getCap();
        NuspRequest req = new NuspRequest();
        req.setRequestMethod("TEARDOWN");
        req.setRequestProperty("CSeq", "0");
        req.setRequestProperty("Session", session);

        mDevice = nvr;

        mSendCmdThread = new sendCmd(NUSP_CMD_TEARDOWN, url, mPortString, req, mCmdListener);
        mSendCmdThread.start();
    }

    private class sendCmd extends Thread
    {
        /**
         * Both constructors overwrite this default with the given command.
         */
        private int mCmd = NUSP_CMD;
        private String mUrl;
        private String mPort;
        private NuspRequest mReq;
        private NuspCmdRspListener mListener;
        private byte[] mData;
        /**
         * Field initialisers run before the constructor body, so this captures mDevice as it was
         * just before new sendCmd; later changes to mDevice do not reach this thread.
         */
        private NVRDevice mCmdDevice = mDevice;

        public sendCmd(int cmd, String url, String port, NuspRequest req, NuspCmdRspListener listener)
        {
            mCmd = cmd;
            mUrl = url;
            mPort = port;
            mReq = req;
            mListener = listener;
        }

        public sendCmd(int cmd, String url, String port, NuspRequest req, NuspCmdRspListener listener, byte[] data)
        {
            mCmd = cmd;
            mUrl = url;
            mPort = port;
            mReq = req;
            mListener = listener;
            mData = data;
        }

        @Override
        public void run()
        {
            boolean bErrorState = false;
            try
            {
                // Blocks on this worker thread, and the listener below is also called here, not on
                // the thread that made the request.
                mReq.connect(mUrl, mPort, mData);
                int status = mReq.getStatusCode();
                NvrResponse response = new NvrResponse();
                response.responseRawHeaders = mReq.getResponseRawHeader();
                response.responseHeaders = mReq.getResponseHeaders();
                response.socket = mReq.getSocketChannel();
                response.inputStream = mReq.getInputStream();
                response.outputStream = mReq.getOutputStream();
                response.device = mCmdDevice;

                // Runs before the finally block, so for commands whose connection is then closed
                // the listener must read what it needs from the streams inside this callback.
                mListener.OnCmdRsp(mCmd, status, response);
            }
            catch (IOException e)
            {
                NvrResponse response = new NvrResponse();
                response.errString = e.getMessage();
                bErrorState = true;
                // The status argument carries NUSP_CMD_ERROR (-1) instead of a reply code, and
                // only errString is set on the response.
                mListener.OnCmdRsp(mCmd, NUSP_CMD_ERROR, response);
                L.e(TAG, "sendCmd (IOException)", e.getMessage());
            }
            finally
            {
                // Only an IOException sets the error flag; after one, even a login or setup
                // connection is closed.
                if (bErrorState)
                {
                    if (mReq != null)
                        mReq.close();
                }
                else
                {
                    // Login and setup keep their connection open for later use
                    if (mCmd != NUSP_CMD_SETUP && mCmd != NUSP_CMD_LOGIN)
                        if (mReq != null)
                            mReq.close();
                }
            }
        }

        /**
         * Called from close and stopStream on the login and setup threads to release the
         * connection their run left open.
         */
        public void close()
        {
            if (mReq != null) mReq.close();
        }
    }
}
