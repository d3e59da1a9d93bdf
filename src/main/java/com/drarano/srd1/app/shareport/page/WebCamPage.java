/*
 * Shows a full-screen MJPEG stream from the device whose IP is in FM's settings, on port 8185.
 * Each onResume opens the stream in an AsyncTask and hands it to the MjpegView on the UI thread.
 * onPause stops playback, so every return to the foreground makes a new HTTP connection.
 */
package com.drarano.srd1.app.shareport.page;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.ctrl.MjpegInputStream;
import com.drarano.srd1.app.shareport.ctrl.MjpegView;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebCamPage extends Activity {

	private static final String TAG = "MjpegActivity";
	private MjpegView mv;
	private String streamUrl;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String URL;

		//get IP
		URL = "http://" + FM.getInstance().getSettingInfo().getIp() +":8185"+ "/video/video.cgi?profileid=2";

		//hide status bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Both window calls come before setContentView, since requestWindowFeature throws once
		// content has been set.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		mv = new MjpegView(this);
		setContentView(mv);

		//keep screen lighting
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		streamUrl = URL;
	}

	public void onResume() {
		super.onResume();
		// Opens the stream each time the page comes to the foreground.
		new DoRead().execute(streamUrl);
	}

	public void onPause() {
		super.onPause();
		mv.stopPlayback();
	}

    public class DoRead extends AsyncTask<String, Void, MjpegInputStream> {
		/**
		 * Only url[0] is used; a 401 status returns null, just as a failed connection does.
		 */
		protected MjpegInputStream doInBackground(String... url) {
			//TODO: if camera has authentication deal with it and don't just not work
			HttpResponse res = null;
			DefaultHttpClient httpclient = new DefaultHttpClient();     
		    Log.d(TAG, "1. Sending http request");
			try {
			    res = httpclient.execute(new HttpGet(URI.create(url[0])));
			    Log.d(TAG, "2. Request finished, status = " + res.getStatusLine().getStatusCode());
			    if(res.getStatusLine().getStatusCode()==401){
			    	return null;
			    }
			    // The response body stream is wrapped directly, so MjpegView reads frames while
			    // the connection stays open.
			    return new MjpegInputStream(res.getEntity().getContent());  
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.d(TAG, "Request failed-ClientProtocolException", e);
				//Error connecting to camera
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "Request failed-IOException", e);
				//Error connecting to camera
			}
			return null;
		}

		/**
		 * Runs on the UI thread; a null result from a failed or unauthorized request is passed to
		 * setSource unchanged.
		 */
		protected void onPostExecute(MjpegInputStream result) {
			mv.setSource(result);
			mv.setDisplayMode(4);
			mv.showFps(true);
		}
    }
}
