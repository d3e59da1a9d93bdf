/*
 * Singleton controller that reads and sets a camera's date and time through its CGI page; each
 * call runs on a new background thread and reports through a listener. ALPHA cameras use
 * /datetime.cgi with DateTimeMode parameters, while other types use /config/datetime.cgi with
 * method and timeserver. Every request first tries the raw socket path and falls back to
 * performHttpAction when that returns nothing, and replies become maps through listToMap.
 * chkConnbyDate polls the same page until the camera answers or time runs out.
 */
package com.drarano.framework.protocol.cgi.camera;

import android.text.TextUtils;

import com.drarano.framework.protocol.entity.CameraType;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeController extends CameraBaseController {

	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DateTimeController mInstance;
	
	/**
	 * Minimum timeout in milliseconds for date requests; getDefaultTimeout raises it when
	 * mBaseExInfo.mTimeout is larger.
	 */
	private int mDataTimeTimeout = 40000;
	private DateTimeController() {
		TAG = "DateTimeController";
	}
	
	public static DateTimeController getInstance(){
		if(mInstance == null){
			mInstance = new DateTimeController();
		}
		return mInstance;
	}
	
	public interface OnGetCameraDatetimeListener{
		void onGetDatetimeResult(Map<String, String> setParams);
	}
	
	public interface OnCameraDatetimeListener{
		void onDatetimeResult(List<String> ret);
	}

	/**
	 * Builds the set command from the camera type and the optional time zone index, using a fixed
	 * time server host. It reports the reply lines, or null when none came back, to the listener
	 * on the worker thread, so the listener must not be null.
	 */
	public void setCameraDatetime(final String timeZoneIndex, final String timeServerIPAddress, final OnCameraDatetimeListener onCameraDatetimeListener) {
		new Thread() {
			private List<String> ret;

			@Override
			public void run() {
				String szTimeZone = TimeZone.getDefault().getID();
				String command = "/datetime.cgi";
				String tmpTimeZoneIndex = timeZoneIndex;
				if(mCameraType == CameraType.ALPHA){
					if(!TextUtils.isEmpty(tmpTimeZoneIndex)){		
						// ALPHA example with index 21:
						// "/datetime.cgi?DateTimeMode=0&TimeServerIPAddress=<fixed
						// host>&TimeZoneIndex=21&ConfigReboot=No".
						command = "/datetime.cgi?" + "DateTimeMode=0" + "&TimeServerIPAddress=" + "ntp1.drarano.com" + "&TimeZoneIndex=" + tmpTimeZoneIndex
								+ "&ConfigReboot=No";
					}else{
						command = "/datetime.cgi?" + "DateTimeMode=0" + "&TimeServerIPAddress=" + "ntp1.drarano.com" + "&ConfigReboot=No";
					}
				}else{
					command = "/config/datetime.cgi?method=1&timeserver=" + "ntp1.drarano.com";
					if(!TextUtils.isEmpty(tmpTimeZoneIndex)){
						command +="&timezone="+tmpTimeZoneIndex;
					}
				}
				try {
					// Writes the raised timeout back to mBaseExInfo, so it stays in effect for
					// later requests on this shared instance.
					mBaseExInfo.mTimeout = getDefaultTimeout(mDataTimeTimeout);
					ret = performHttpActionBySocket(command, getDefaultTimeout(mDataTimeTimeout));
					if(ret == null || ret.size() == 0){
						ret = performHttpAction(command);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogError("setCameraDatetime", e);
				}
				if(ret != null && ret.size() >0){
					onCameraDatetimeListener.onDatetimeResult(ret);
				}else{
					onCameraDatetimeListener.onDatetimeResult(null);
				}
			}
		}.start();
	}

	/**
	 * Reads the date settings and passes them to the listener as a key/value map. It passes null
	 * if no lines came back or an exception occurred, and a null listener is allowed.
	 */
	public void getCameraDatetime(final OnGetCameraDatetimeListener onGetCameraDatetimeListener) {
		new Thread() {
			private List<String> ret;
			@Override
			public void run() {
				Map<String, String> setParams = null;
			    try {
					String command = "/datetime.cgi";
					if(mCameraType == CameraType.ALPHA){
						command = "/datetime.cgi";
					}else{
						command ="/config/datetime.cgi";
					}
					mBaseExInfo.mTimeout = getDefaultTimeout(mDataTimeTimeout);
					ret = performHttpActionBySocket(command,getDefaultTimeout(mDataTimeTimeout));
					if(ret == null || ret.size() == 0){
						ret = performHttpAction(command);
					}
					if(ret != null && ret.size() > 0){
						setParams =  listToMap(ret);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					LogError("getCameraDatetime", e);
				}
				if(onGetCameraDatetimeListener != null){
					onGetCameraDatetimeListener.onGetDatetimeResult(setParams); 
				}
				
			}
		}.start();
	}
	
	/**
	 * Polls the date page every 2 seconds until a reply contains the expected key (DateTimeMode
	 * for ALPHA, method otherwise), or until more than delay milliseconds have passed, then
	 * reports the map or null. Each try can block up to 20 seconds in the socket read plus the
	 * fallback, so the real wait can exceed delay.
	 */
	public void chkConnbyDate(final int delay, final OnGetCameraDatetimeListener onGetCameraDatetimeListener)
	{
		new Thread() {
			@Override
			public void run() {
				try {

					Date d = new Date();
					long timeConsumed = 0;
					String command = "/datetime.cgi";
					String sParam = "DateTimeMode";
					if(mCameraType == CameraType.ALPHA){
						command = "/datetime.cgi";
						sParam = "DateTimeMode";
					}else{
						command ="/config/datetime.cgi";
						sParam = "method";
					}
					Map<String, String> setParams = null;
					List<String> ret = null;
					// poll until the camera answers with the expected key or the wait time runs out
					while (true) {
						boolean bFlag = false;
						// Fixed 20-second timeout, written to the shared info so it replaces any
						// earlier value.
						mBaseExInfo.mTimeout = 20 * 1000;
						ret = performHttpActionBySocket(command,mBaseExInfo.mTimeout);
						if(ret == null || ret.size() == 0){
							ret = performHttpAction(command);
						}
						if(ret != null && ret.size() > 0){
							setParams = listToMap(ret);
							if(setParams.get(sParam) !=null){
								bFlag = true;
							}
						}
						// setParams can hold a map from an earlier try, but bFlag is reset on
						// every loop, so only a reply with the key on this try ends the polling.
						if (setParams != null && bFlag) {
							if (onGetCameraDatetimeListener != null) {
								onGetCameraDatetimeListener.onGetDatetimeResult(setParams);
							}
							return;
						}
						
						Date d1 = new Date();
						timeConsumed = d1.getTime() - d.getTime();
						// Example: with delay 30000 and a camera that never answers, tries repeat
						// until the elapsed time passes 30000, and then null is reported.
						if (timeConsumed > delay) {
							if (onGetCameraDatetimeListener != null) {
								onGetCameraDatetimeListener.onGetDatetimeResult(null);
							}
							return;
						}
						sleep(2000); 
					}
				} catch (Exception e) {
					if (onGetCameraDatetimeListener != null) {
						onGetCameraDatetimeListener.onGetDatetimeResult(null);
					}
				}
			}
		}.start();
	}
}
