/*
 * Drives a session with a network video recorder over NUSP. The intended sequence is to call
 * initNvr first, then login, queryDeviceList, describe, setup and play in turn. Each request goes
 * through the NuspUtil that initNvr creates. Replies arrive in OnCmdRsp, which is keyed by command
 * number; it stores the login session number, camera list, file header, stream session and
 * streams, then reports an NvrErrorCode event to the listener. A successful login starts a
 * TextSessionThread on the reply socket, which reads server text commands and sends KEEPALIVE
 * messages.
 */
package com.drarano.framework.protocol.nusp;

import com.drarano.framework.misc.log.L;
import com.drarano.framework.protocol.common.Utils;
import com.drarano.framework.protocol.entity.BaseDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class NvrCtrl implements NuspCmdRspListener {

    private String TAG = "NvrCtrl";

	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static NvrCtrl mInstance = null;

	private NuspUtil mNuspUtil = null;

	private String mNvrAccount = null;

	private String mNvrPwd = null;

	private String mIP = null;

	private String mPort = null;

	private List<NVRDevice> mNvrCameraList = new ArrayList<NVRDevice>();

	private NvrListener mListener = null;

	private TextSessionThread mSessionThread = null;

	private NuspFileHeader mNuspHeader = null;

	private NVRDevice mPlayNvrDevice = null;

	private InputStream mInuptStream = null;

	private OutputStream mOutputStream = null;

	/**
	 * Set from the User-Session-No header of a successful login, or by queryDeviceList(String).
	 * setup() and ptzAction(String) also pass it along.
	 */
	private String mUserSessionNo = null;

	/**
	 * Taken from the Session header of a successful setup reply (command 6); play() and teardown()
	 * use it.
	 */
	private String mSession = null;

	/**
	 * Milliseconds between keepalive messages: 60 * 1000 = 60000.
	 */
	public static final int KEEP_ALIVE_TIME = 60 * 1000;

	public static NvrCtrl getInstance(){
		if(mInstance == null){
			mInstance = new NvrCtrl();
		}
		return mInstance;
	}


	/**
	 * Must run before any other request, because every request dereferences mNuspUtil and the
	 * listener. Calling it again replaces the NuspUtil and the listener.
	 */
	public void initNvr(String ip,String port,String account,String pwd,NvrListener listener){
		mIP = "nusp://" + ip + "/";
		mPort = port;
		mNvrAccount = account;
		mNvrPwd = pwd;
		mListener = listener;
		mNuspUtil = new NuspUtil(mNvrAccount,mNvrPwd,this);
	}

	public void login(){
		mNuspUtil.Login(mIP,mPort);
	}

	public String getUserSession(){
		return mUserSessionNo;
	}

	/**
	 * Before any login or session has been stored, this sends NVR_QUERYDEVICE_FAIL straight to
	 * mListener, without callBackError's null check.
	 */
	public void queryDeviceList(){
		if(mUserSessionNo != null && !mUserSessionNo.isEmpty()){
			queryDeviceList(mUserSessionNo);
		}else{
			mListener.onEvent(NvrErrorCode.NVR_QUERYDEVICE_FAIL, null);
		}

	}

	public void queryDeviceList(String session){
		if(session != null && !session.isEmpty()){
			// Stored first, so later setup() and ptzAction(String) calls use this session.
			mUserSessionNo = session;
			mNuspUtil.queryIODevice(mUserSessionNo);
		}else{
			mListener.onEvent(NvrErrorCode.NVR_QUERYDEVICE_FAIL, null);
		}
	}

	/**
	 * Returns the live list itself; each successful login clears and refills it.
	 */
	public List<NVRDevice> getNvrCameraList(){
		return mNvrCameraList;
	}

	/**
	 * The reply arrives as command 3, where the device's online flag is set.
	 */
	public void getDeviceOnline(NVRDevice nvrDevice){
		mNuspUtil.getCamerasOnlineState(nvrDevice);
	}

	public void describe(NVRDevice nvrDevice){
		// Remembered so that teardown() and ptzAction(String) act on the device now being played.
		mPlayNvrDevice = nvrDevice;
		mNuspUtil.describe(nvrDevice);
	}

	public void setup(){
		mNuspUtil.setup(mUserSessionNo);
	}

	public void setup(String profileType){
		mNuspUtil.setup(profileType);
	}

	public String getSession(){
		return mSession;
	}

	/**
	 * Uses the session from the last successful setup; that is null if setup has not succeeded.
	 */
	public void play(){
		mNuspUtil.play(mSession);
	}

	public void play(String realm){
		mNuspUtil.play(realm);
	}

	public InputStream getInuptStream(){
		return mInuptStream;
	}

	public OutputStream getOutputStream(){
		return mOutputStream;
	}

	public void teardown(){
		// Does nothing unless describe has set a device and a setup reply has supplied a non-empty
		// session id.
		if(mPlayNvrDevice == null || mSession == null || mSession.isEmpty()){
			return;
		}
		mNuspUtil.teardown(mPlayNvrDevice, mSession);
	}

	public void teardown(NVRDevice nvrDevice,String session){
		mNuspUtil.teardown(nvrDevice, session);
	}

	/**
	 * Both stop and close tear down first. stop then ends only the stream, while close shuts down
	 * NuspUtil.
	 */
	public void stop(){
		teardown();
		mNuspUtil.stopStream();
	}

	public void close(){
		teardown();
		mNuspUtil.close();
	}

	public NVRDevice getCurrentDevice(){
		return mPlayNvrDevice;
	}

	public void ptzAction(NVRDevice nvrDevice,String action,String profileType){
		mNuspUtil.performPTZAction(nvrDevice,action,profileType);
	}
	public void ptzAction(String action){
		ptzAction(mPlayNvrDevice,action,mUserSessionNo);
	}
	@Override
	public void OnCmdRsp(int cmd, int statusCode, NvrResponse response) {
		if(cmd == 1){
			if(statusCode == 200){
				Map<String, String> headers = response.responseHeaders;
				// Stored before the version check, so it stays set even if camera parsing later
				// fails.
				mUserSessionNo = headers.get("User-Session-No");
				String version = headers.get("Version");
				if (version == null) {
					version = headers.get("Server-Version");
				}
				if (version != null) {
					try {
						// Versions compare numerically, so "2.10.0" counts as newer than "2.8.0".
						// Missing parts count as 0, so "2.8" compares equal to "2.8.0".
						if(compareVersion(version, "2.8.0") >= 0){
							parseCameras12(headers);
						}else{
							parseCameras10(headers);
						}
					} catch (IOException e) {
						// Login failure is reported here, and no session thread is started.
						L.e(TAG, "OnCmdRsp", "control -->" + e.getMessage());
						callBackError(NvrErrorCode.NVR_LOGIN_FAIL,null);
						return;
					} catch (NumberFormatException e) {
						L.e(TAG, "OnCmdRsp", "control -->" + e.getMessage());
						callBackError(NvrErrorCode.NVR_LOGIN_FAIL,null);
						return;
					}
				}else{
					// A reply with neither version header is treated as an unsupported server, and
					// no session thread starts.
					callBackError(NvrErrorCode.NVR_NOT_SUPPORT,null);
					return;
				}
				L.d(TAG, "OnCmdRsp", "control --> TextSessionThread start");
				// Starts only after the cameras have been parsed; the thread takes over the login
				// socket.
				mSessionThread = new TextSessionThread(response.socket);
				mSessionThread.start();
				// The event data is the session number string.
				callBackError(NvrErrorCode.NVR_LOGIN_SUCCESS, mUserSessionNo);
			}else{
				callBackError(NvrErrorCode.NVR_LOGIN_FAIL, null);
			}
		}else if(cmd == 2){
			if(statusCode == 200){
				callBackError(NvrErrorCode.NVR_QUERYDEVICE_SUCCESS, null);
			}else{
				callBackError(NvrErrorCode.NVR_QUERYDEVICE_FAIL, null);
			}
		}else if(cmd == 3){
			NVRDevice nvrDevice = response.device;
			if(nvrDevice != null){
				if(statusCode == 200){
					nvrDevice.setOnline(true);
				}else{
					nvrDevice.setOnline(false);
				}
			}else{
				L.e(TAG, "NvrCtrl.OnCmdRsp",
						"NUSP_CMD_QUERYDEVICE_ONLINE -- return NVRdevice is null");
			}
			// Sent even when the reply carried no device, in which case the data is null.
			callBackError(NvrErrorCode.NVR_QUERYDEVICE_ONLINE,nvrDevice);
		}else if(cmd == 5){
			if(statusCode == 200){
				String strLength = response.responseHeaders.get("Content-Length");
				// If there is no Content-Length header, no header is read and DESCRIBE_SUCCESS
				// carries mNuspHeader as it already was: null, or the header from an earlier
				// describe.
				if(strLength != null){
					int length;
					try {
						length = Integer.parseInt(strLength);
					} catch (NumberFormatException e) {
						// A value that can't be parsed becomes -1, so it fails the length check
						// below and reports NVR_DESCRIBE_FAIL.
						length = -1;
					}
					L.d(TAG, "OnCmdRsp", "DESCRIBE NUSP FILE HEADER length = " + length);
					if(length == NuspFileHeader.NUSP_FILEHEADER_LENGTH){
						L.d(TAG, "OnCmdRsp", "Read NUSP FILE HEADER");
						InputStream in = response.inputStream;
						mNuspHeader = new NuspFileHeader();
						try {
							// Fills the header's backing array directly, so the getters see the
							// bytes that were read; the stream is closed afterwards.
							Utils.readDataToVideoBuffer(in,mNuspHeader.array());
							in.close();
						} catch (IOException e) {
							L.e(TAG, "OnCmdRsp", "NUSP_CMD_DESCRIBE:" + e.getMessage());
							callBackError(NvrErrorCode.NVR_DESCRIBE_FAIL,null);
							return;
						}
						L.d(TAG, "OnCmdRsp", mNuspHeader.toString());
					}else{
						L.d(TAG, "OnCmdRsp", "header length = " + length);
						callBackError(NvrErrorCode.NVR_DESCRIBE_FAIL,null);
						return;
					}
				}
				// This success event is not sent after the FAIL events above.
				callBackError(NvrErrorCode.NVR_DESCRIBE_SUCCESS,mNuspHeader);
			}else{
				callBackError(NvrErrorCode.NVR_DESCRIBE_FAIL,null);
			}
		}else if(cmd == 6){
			if(statusCode == 200){
				mSession = response.responseHeaders.get("Session");
				// The streams are stored even when the session id turns out to be missing.
				mInuptStream = response.inputStream;
				mOutputStream = response.outputStream;
				if(mSession == null || mSession.length() <= 0){
					String rawResponse = response.responseRawHeaders;
					L.d(TAG, "OnCmdRsp", "Wrong session id (" + rawResponse + ")");
					callBackError(NvrErrorCode.NVR_SETUP_FAIL,null);
					return;
				}
				// SETUP_SUCCESS is not sent after SETUP_FAIL for a missing session id.
				callBackError(NvrErrorCode.NVR_SETUP_SUCCESS,null);
			}else{
				callBackError(NvrErrorCode.NVR_SETUP_FAIL,null);
			}
		}else if(cmd == 7){
			if(statusCode == 200){
				callBackError(NvrErrorCode.NVR_PLAY_SUCCESS,null);
			}else{
				callBackError(NvrErrorCode.NVR_PLAY_FAIL,null);
			}
		}else if(cmd == 4){
			if(statusCode == 200){
				callBackError(NvrErrorCode.NVR_PTZ_SUCCESS,null);
			}else{
				callBackError(NvrErrorCode.NVR_PTZ_FAIL,null);
			}
		}
	}

	/**
	 * Used for server version 2.8.0 and newer. Each camera has its own headers with a "_j" suffix.
	 * Name keys are matched by prefix, ignoring case, and only indexes below Camera-Count are
	 * kept; the TreeSet returns them in ascending order. Example: with Camera-Count 3 and
	 * non-empty Camera-Names_2 and Camera-Names_0, two devices are added, one for j=0 with index 0
	 * and one for j=2 with index 1.
	 */
	private void parseCameras12(Map<String, String> header) throws IOException {
		L.d(TAG, "parseCameras12", "control --> parseCameras FW1.2");
		int count = 0;
		mNvrCameraList.clear();

		String strCount = header.get("Camera-Count");
		if (strCount != null) {
			// A missing count leaves 0, so no index qualifies and the list stays empty. A count
			// that isn't a number throws NumberFormatException, which OnCmdRsp reports as a login
			// failure.
			count = Integer.parseInt(strCount);
		}

		L.d(TAG, "parseCameras12", "--->" + strCount);
		L.d(TAG, "parseCameras12", "Camera count: " + count);

		Set<Integer> indexes = new TreeSet<Integer>();
		String namePrefix = "Camera-Names_";
		for (String key : header.keySet()) {
			if (key != null && key.regionMatches(true, 0, namePrefix, 0, namePrefix.length())) {
				try {
					int idx = Integer.parseInt(key.substring(namePrefix.length()));
					if (idx >= 0 && idx < count) {
						indexes.add(idx);
					}
				} catch (NumberFormatException e) {
					// not a camera index
				}
			}
		}

		int arrayIndex = 0;
		for (int j : indexes) {
			String tmpCamera = "Camera-Names_" + j;
			String CameraName = header.get(tmpCamera);
			if (CameraName == null || "".equals(CameraName)) {
				continue;
			}
			NVRDevice nvrDevice = null;
			tmpCamera = "Camera-Models_" + j;
			String cameraModel = header.get(tmpCamera);
			if (cameraModel == null || cameraModel.length() <= 0) {
				cameraModel = "NVR";
			}

			tmpCamera = "Camera-ID_" + j;
			String cameraId = header.get(tmpCamera);
			// A missing or non-numeric id makes Integer.parseInt throw NumberFormatException,
			// which also aborts the login.
			int myDlinkNo = Integer.parseInt(cameraId);

			tmpCamera = "Channel-Numbers_" + j;
			String deviceCap = header.get(tmpCamera);
			int nDeviceCap = Integer.parseInt(deviceCap);

			tmpCamera = "Camera-PTZs_" + j;
			String isPtz = header.get(tmpCamera);

			nvrDevice = new NVRDevice();
			// The index is the device's position in the list, not j, because names that are blank
			// are skipped.
			nvrDevice.setIndex(arrayIndex++);
			nvrDevice.setDeviceType(BaseDevice.DeviceType.NVR_DEVICE);
			nvrDevice.setCap(nDeviceCap);
			nvrDevice.setMydlinkno(myDlinkNo);
			nvrDevice.setDeviceName(CameraName);
			nvrDevice.setDeviceModel(cameraModel);
			// Only the exact value "1" marks a camera as PTZ-capable.
			if ("1".equals(isPtz)) {
				nvrDevice.cam_features.ptz=true;
			}else {
				nvrDevice.cam_features.ptz=false;
			}
			mNvrCameraList.add(nvrDevice);
		}
	}

	/**
	 * Used for servers older than 2.8.0, whose headers carry comma-separated lists. A ":::" entry
	 * is skipped but still uses up a position, so all the lists line up by index. Example:
	 * Camera-Names "A,:::,B" gives A at index 0 and B at index 2, and Camera-Models "m0,m1,m2"
	 * then assigns m0 to A and m2 to B.
	 */
	private void parseCameras10(Map<String, String> header) throws IOException {
		L.d(TAG, "parseCameras10", "control --> parseCameras FW1.0");
		mNvrCameraList.clear();
		String strNames = header.get("Camera-Names");
		if(strNames != null){
			String[] names = strNames.split(",");
			int index = 0;
			for(String name:names){
				if(!name.equals(":::")){
					NVRDevice device = new NVRDevice();
					device.setIndex(index);
					device.setDeviceName(name);
					device.setDeviceType(BaseDevice.DeviceType.NVR_DEVICE);
					mNvrCameraList.add(device);
				}
				index ++;
			}

		}

		String strModels = header.get("Camera-Models");
		if(strModels != null){
			String[] models = strModels.split(",");
			for(NVRDevice device:mNvrCameraList){
				int index = device.getIndex();
				if(index < models.length){
					String model = models[index];
					if(model != null){
						device.setDeviceModel(model);
					}else{
						device.setDeviceModel("");
					}
				}
			}
		}

		String strPtzs = header.get("Camera-PTZs");
		if(strPtzs != null){
			String[] ptzs = strPtzs.split(",");
			for(NVRDevice device:mNvrCameraList){
				int index = device.getIndex();
				if(index < ptzs.length){
					// Any value other than "0" counts as PTZ here, which is looser than
					// parseCameras12.
					device.cam_features.ptz = !ptzs[index].equals("0");
				}
			}
		}

		String strIds = header.get("Camera-ID");
		if(strIds != null){
			String[] ids = strIds.split(",");
			for(NVRDevice device:mNvrCameraList){
				int index = device.getIndex();
				if(index < ids.length){
					// An id that isn't a number throws NumberFormatException, which OnCmdRsp
					// reports as a login failure.
					device.setMydlinkno(Integer.parseInt(ids[index]));
					device.setMydlinkno(Integer.valueOf(ids[index]));
				}
			}
		}

		String strPositions = header.get("ImmerVision-CameraPosition");
		if(strPositions != null){
			String[] positions = strPositions.split(",");
			for(NVRDevice device:mNvrCameraList){
				int index = device.getIndex();
				if(index < positions.length){
				}
			}
		}

		String strChannelNumbers = header.get("Channel-Numbers");
		if(strChannelNumbers != null){
			String[] channelNumbers = strChannelNumbers.split(",");
			for(NVRDevice device:mNvrCameraList){
				int index = device.getIndex();
				if(index < channelNumbers.length){
					// The channel number becomes the device cap, as in parseCameras12.
					device.setCap(Integer.parseInt(channelNumbers[index]));
				}
			}
		}

		L.d(TAG, "parseCameras10", "There are " + mNvrCameraList.size() + " cameras connected to NVR device");

	}

	/**
	 * Returns -1, 0 or 1 by comparing dot-separated parts as integers from left to right. Example:
	 * "2.7.9" against "2.8.0" has equal first parts, then 7 < 8, so the result is -1. A part that
	 * isn't a number throws NumberFormatException.
	 */
	private int compareVersion(String sourceV, String targetV)
	{
		String[] s = sourceV.split("\\.");
		String[] t = targetV.split("\\.");

		int sLength = s.length;
		int tLength = t.length;
		int ret = 0;

		// Missing parts of the shorter version count as 0
		int len = Math.max(sLength, tLength);
		for(int i=0; i<len; i++){
			int sSubV = i < sLength ? Integer.parseInt(s[i]) : 0;
			int tSubV = i < tLength ? Integer.parseInt(t[i]) : 0;
			if(sSubV != tSubV){
				if(sSubV < tSubV){
					ret = -1;	//sourceV is smaller than targetV
				}else{
					ret = 1; 	//sourceV is greater than targetV
				}
				break;
			}
		}

		return ret;
	}

	/**
	 * Wraps 64 little-endian bytes read during describe. The tag is at offset 0 (4 bytes), then
	 * file type at 4, width at 6, height at 8 and frame rate at 10 (2 bytes each), then the OSD
	 * flag at 12 (4 bytes). No accessor reads bytes 16 to 63. Every accessor moves the shared
	 * buffer position.
	 */
	public class NuspFileHeader {
		public static final int NUSP_FILEHEADER_LENGTH=64;

        public static final int TAG_NUM4 = 0x344D554E;
        public static final int TAG_NUMJ = 0x4A4D554E;
        public static final int TAG_M4NP = 0x504E344D;
        public static final int TAG_GPXM = 0x4D585047;
        public static final int TAG_H264 = 0x34363248;
        private ByteBuffer mBuffer;

        public NuspFileHeader() {
            mBuffer = ByteBuffer.wrap(new byte[NUSP_FILEHEADER_LENGTH]);
            mBuffer.order(ByteOrder.LITTLE_ENDIAN);
            mBuffer.limit(NUSP_FILEHEADER_LENGTH);
		}

		public int getTag() {
			mBuffer.position(0);
			return mBuffer.getInt();
		}

		public void setTag(int tag) {
			mBuffer.position(0);
			mBuffer.putInt(tag);
		}

		public short getFileType() {
			mBuffer.position(4);
			return mBuffer.getShort();
		}
		public void setFileType(short tag) {
			mBuffer.position(4);
			mBuffer.putShort(tag);
		}

		public short getWidth() {
			mBuffer.position(6);
			return mBuffer.getShort();
		}

		public void setWidth(short tag) {
			mBuffer.position(6);
			mBuffer.putShort(tag);
		}

		public short getHeight() {
			mBuffer.position(8);
			return mBuffer.getShort();
		}

		public void setHeight(short tag) {
			mBuffer.position(8);
			mBuffer.putShort(tag);
		}

		public short getFrameRate() {
			mBuffer.position(10);
			return mBuffer.getShort();
		}

		public void setFrameRate(short tag) {
			mBuffer.position(10);
			mBuffer.putShort(tag);
		}

		public int getOsdFlag() {
			mBuffer.position(12);
			return mBuffer.getInt();
		}

		public void setOsdFlag(int tag) {
			mBuffer.position(12);
			mBuffer.putInt(tag);
		}

		public byte[] array() {
			return mBuffer.array();
		}

        /**
         * clear() resets the position to 0 and the limit to 64, and the fill zeroes all 64 bytes.
         */
        public void reset() {
            mBuffer.clear();
            Arrays.fill(mBuffer.array(), (byte) 0);
        }

        public ByteBuffer getDataBuffer() {
            return mBuffer;
        }

		@Override
        public String toString() {
        	return String.format("TAG: 0x%08x TYPE: 0x%04x WIDTH: %d HEIGHT: %d FRAME_RATE: %d OSD: %d",
        			getTag(), getFileType(), getWidth(), getHeight(), getFrameRate(), getOsdFlag());
 		}

       public String getCameraName(){
     	  return "";
        }

    }

	/**
	 * Owns the login socket. run switches the socket to non-blocking mode with a Selector, sends a
	 * KEEPALIVE at once, then loops: poll for up to 10 ms, handle any incoming text, send a
	 * KEEPALIVE once KEEP_ALIVE_TIME has passed, and sleep 10 ms. When mStateRunning becomes false
	 * the loop ends and close releases the channel and selector.
	 */
	private class TextSessionThread extends Thread{
		private SocketChannel mSessionChannel = null;

		private Selector mSelector = null;

		private boolean mStateRunning = true;

		private long mStartTime, mEndTime;

		public TextSessionThread(SocketChannel socket){
			mSessionChannel = socket;
		}

		public void setState(boolean stateRunning){
			mStateRunning = stateRunning;
		}

		/**
		 * Drains the channel into one string, then walks through the messages in it. Each header
		 * ends at a blank line, and its Content-Length gives the body size. The first word of the
		 * first line selects the command type, and the walk then skips headerLength +
		 * contentLength characters. Example: a 40-character header with Content-Length 10 means
		 * the next message starts at character 50.
		 */
		private void processSessionCommand() throws IOException{
			L.d(TAG, "TextSessionThread", "processSessionCommand");
			StringBuilder resultBuilder = new StringBuilder();
			ByteBuffer resultBuffer = ByteBuffer.allocate(1024);
			int totalLength = 0, headerLength = 0;
			int index, nCommand = 0;
			String commandLine;
			long contentLength = 0;
			while (mStateRunning) {
				int count = mSessionChannel.read(resultBuffer);
				// A non-blocking read returns 0 when no data is waiting and -1 at end of stream;
				// either one ends the read.
				if (count <= 0) break;
				resultBuilder.append(new String(resultBuffer.array(), 0, count));
			}

			String command = resultBuilder.toString();
			while (mStateRunning) {
				String[] mLine = null;
				if (command != null && command.length() > 0) {
					headerLength = command.indexOf("\r\n\r\n") + 4;
					String[] lines = command.split("\r\n");
					if (lines != null && lines.length > 0) {
						mLine = lines[0].split(" ");
					}

					if(mLine == null){
						break;
					}
					index = command.indexOf("Content-Length:");
					L.d(TAG, "TextSessionThread", "index = " + index + " " + command);
					if (index != -1) {
						// 15 is the length of "Content-Length:". Spaces around the value are
						// trimmed before parsing.
						commandLine = command.substring(index + 15,
								command.indexOf("\r\n", index));
						contentLength = Integer.parseInt(commandLine.trim());
					}
					totalLength = headerLength + (int) contentLength;
					if(contentLength > 0){
						nCommand = command.length();
					}
				} else {
					L.d(TAG, "TextSessionThread", "NoCommand");
					mStateRunning = false;
					break;
				}

				TextSession.CommandType commandType = TextSession.getInstance().getCommandType(mLine[0]);
				// A null command type stops processing of the rest of the received text.
				if(commandType == null){
					break;
				}
				// Every recognised command type is only logged.
				switch (commandType) {
				case EACK:
					L.d(TAG, "TextSessionThread", "EACK");
					break;
				case EKICKBYSERVER:
					{
						L.d(TAG, "TextSessionThread", "EKICKBYSERVER");
						break;
					}
				case ETEXTTRANSACTION:
					{
						L.d(TAG, "TextSessionThread", "ETEXTTRANSACTION");
						break;
					}
				case ETEXTCONNECTDATA:
					{
						L.d(TAG, "TextSessionThread", "ETEXTCONNECTDATA");
						break;
					}
				case EPROFILEINFO:
					L.d(TAG, "TextSessionThread", "EPROFILEINFO");
					break;
				case EEVENTACTIONINFO:
					L.d(TAG, "TextSessionThread", "EEVENTACTIONINFO");
					break;
				default:
					break;
				}

				// Move on to the next command in the received text
				int next = totalLength;
				if ((next) < command.length()) {
					command = command.substring(next, command.length());
				} else {
					break;
				}
			}
		}

		/**
		 * Send command string
		 * @param command	Command string
		 * @return	true: on success, false: on failed 
		 */
		public synchronized boolean sendCommand(final String command) {
			L.d(TAG, "sendCommand", "command --> " + command);
			try {
				mSessionChannel.write(ByteBuffer.wrap(command.getBytes()));
			} catch (Exception e) {
				L.e(TAG, "sendCommand", "Exception --> " + e.getMessage());
				return false;
			}
			return true;
		}

		/**
		 * Close TextSession connection
		 */
		public void close(){
			L.d(TAG, "close", "close");
			try {
				mStateRunning = false;
				if (mSessionChannel != null) {
					mSessionChannel.close();
					mSessionChannel = null;
				}
				if (mSelector != null) {
					mSelector.close();
					mSelector = null;
				}
			} catch (Exception e) {
				L.e(TAG, "close", "Exception --> " + e.getMessage());
			}
		}

		private void configureNonBlocking() {
			try {
				mSelector = Selector.open();
				mSessionChannel.configureBlocking(false);
				mSessionChannel.register(mSelector, SelectionKey.OP_READ);
			} catch (Exception e) {
				// On failure the loop never runs, and run goes straight to close.
				mStateRunning = false;
				L.e(TAG, "configureNonBlocking",
						"Change to non-blocking mode failed ("
								+ e.getMessage() + ")");
			}
		}

		private void dispatchCommand() {

			try {
				if (mSelector.select(10) > 0) {
					Iterator<SelectionKey> iterator = mSelector.selectedKeys().iterator();
					while (iterator.hasNext()) {
						SelectionKey selectionKey = iterator.next();
						if (selectionKey.isReadable()) {
							// Any exception thrown here, such as a bad Content-Length value, is
							// caught below and ends the thread.
							processSessionCommand();
							// Removed from the selected set, so it is reported again only when new
							// data arrives.
							mSelector.selectedKeys().remove(selectionKey);
						}
					}
				}
			} catch (Exception e) {
				L.e(TAG, "dispatchCommand", "Exception --> " + e.getMessage());
				mStateRunning = false;
			}
		}

		private void trySleep(int time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				// An interrupt is only logged, and the loop keeps running.
				L.e(TAG, "trySleep", "Exception --> " + e.getMessage());
			}
		}

		/**
		 * Example: with mStartTime at 0, nothing is sent at 59990 ms. At 60000 ms a KEEPALIVE is
		 * sent and mStartTime becomes 60000. A failed send stops the thread.
		 */
		private void keepAlive() {
			mEndTime = System.currentTimeMillis();
			if (mEndTime - mStartTime >= KEEP_ALIVE_TIME) {
				if (sendCommand(TextSession.genCommand("KEEPALIVE")) == false) {
					L.d(TAG, "keepAlive", "sendCommand failed. Abort TextSession Thread");
					mStateRunning = false;
				}
				mStartTime = mEndTime;
			}
		}

		@Override
		public void run() {
			configureNonBlocking();
			// Set before the first KEEPALIVE, so the next one follows KEEP_ALIVE_TIME later; the
			// result of this first send is ignored.
			mStartTime = System.currentTimeMillis();
			sendCommand(TextSession.genCommand("KEEPALIVE"));
			while (mStateRunning) {
				dispatchCommand();
				keepAlive();
				trySleep(10);
			}
			close();
		}
	}

	/**
	 * Despite its name, this forwards every event, success events included. Nothing is sent when
	 * no listener has been set.
	 */
	private void callBackError(int event,Object data){
		if(mListener != null){
			mListener.onEvent(event, data);
		}
	}
}
