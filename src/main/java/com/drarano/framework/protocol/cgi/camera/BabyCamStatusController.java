/*
 * Keeps a status stream open to the camera and forwards detection events to a single registered
 * listener. connect starts a thread that runs getStatusDetection, which reads lines until setStop
 * clears mRun. Each line containing md1, audio_detected, td, tpC or tpF becomes a one-line map
 * from listToMap that is passed to the listener. The listener must be set before connect, because
 * the failure paths call it without checking for null.
 */
package com.drarano.framework.protocol.cgi.camera;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BabyCamStatusController extends CameraBaseController {
	
	private static final String  	GET_STATUS_DETECTION_CGI = "/config/notify_stream.cgi";
	private static BabyCamStatusController mInstance = null;
	private OnStatusDectionListener onStatusDectionListener = null;
	/**
	 * Failure counter kept across connect calls; a retry happens only while it is below 10.
	 */
	private int count = 0;
	private boolean mRun = true;
	
		
	private BabyCamStatusController()
	{
		TAG = "BabyCamStatusController";
	}
	
	public static BabyCamStatusController getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new BabyCamStatusController();
		}
		return mInstance;
	}

	public void setOnStatusDectionListener(OnStatusDectionListener l)
	{
		onStatusDectionListener = l;
	}
	
	public void setStop(){
		mRun = false;
	}
	
	/**
	 * If the first attempt throws, null is reported and one further attempt is made while fewer
	 * than 10 failures have been counted.
	 */
	public void connect(){
		new Thread()
		{
			public void run() {
				try {
					getStatusDetection();
				} catch (Exception e) {
					onStatusDectionListener.onStatusDetection(null);
					e.printStackTrace();
					LogError("connect", e);
					count++;
					if(count<10){
						try{
							getStatusDetection();
							sleep(1000*3);
						} catch (Exception e1) {
							onStatusDectionListener.onStatusDetection(null);
							e.printStackTrace();
							LogError("connect_retry", e);
							count++;
						}
								
					}
				}
			}
		}.start();
	}
	

	public void getStatusDetection(){
		InputStream is = null;
		try {
			is = getStream(GET_STATUS_DETECTION_CGI);
			if(is != null){
				// Set back to true here so that an earlier setStop does not end the new session.
				// setStop only takes effect when the next line has been read.
				mRun = true;
				BufferedReader input = new BufferedReader(new InputStreamReader(is));
				List<String> list=new ArrayList<String>();			
				while(mRun){
					String line = input.readLine();
					if(line.contains("md1") || line.contains("audio_detected") || line.contains("td") || line.contains("tpC") || line.contains("tpF")){	
						if(onStatusDectionListener != null){
							list.add(line);
							Map<String, String> map = listToMap(list);
							onStatusDectionListener.onStatusDetection(map);
						}
						// Cleared after each event so that every map holds just the one matching
						// line.
						list.clear();
					}
				}
			}else{
				onStatusDectionListener.onStatusDetection(null);
			}
		}catch (Exception e) {
			LogError("getStatusDetection", e);
		}finally {
			if(is != null){
				try {
					is.close();
				} catch (Exception e) {
					LogError("getStatusDetection_close", e);
				}
			}
		}
		
	}
	
	public interface OnStatusDectionListener
	{
		public void onStatusDetection(Map<String,String> map);
	}
}
