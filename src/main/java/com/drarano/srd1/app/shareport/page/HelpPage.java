/*
 * Shows a help screen with local and remote tabs, each with a picture chosen by orientation and a
 * text, plus a hidden four-finger gesture that opens SettingPageForTest. Touches on the picture
 * are sampled into four point lists, one per finger. When the last finger lifts, a message goes to
 * a background HandlerThread, which checks whether the finger pairs moved apart. initRes rebuilds
 * the layout and the handler and runs again on each configuration change, after which the selected
 * tab is re-applied by clicking its button.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.CustomScreen;

import java.util.ArrayList;

public class HelpPage extends CustomScreen implements View.OnClickListener{
	
	
	
	/**
	 * Pixel threshold: the gap between each finger pair must grow by more than 50 for the gesture
	 * to count.
	 */
	final int TOLERANCE = 50;
	final int CHECK_GUESTURE = 1;

	boolean mIsLocal;
	boolean mIsLand;
	
	ArrayList<Point> mP1, mP2, mP3, mP4;
	Button mBtnLocal, mBtnRemote;
	Handler mHandler;
	
	HelpPage mThis;
	
	/**
	 * getPoints records only events with exactly this many pointers.
	 */
	int maxPoint = 4;
	final int queryCode = 1900;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mThis = this;
				
		initRes();
		
	}
	
	private void initRes() {
		
		ImageView iv;
		// init ui
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {			
			setContentView(R.layout.help_page_land);	
			iv = (ImageView)findViewById(R.id.imgHelpInfo);			
			iv.setBackgroundResource(R.drawable.mydlink_help1_land);
			mIsLand = true;
		}
		else {
			
			setContentView(R.layout.help_page);		
			iv = (ImageView)findViewById(R.id.imgHelpInfo);			
			iv.setBackgroundResource(R.drawable.mydlink_help1);
			mIsLand = false;
		}
		
		setHelpScreen(this);			
		
		// local request setting
		mBtnLocal = (Button)findViewById(R.id.btn_help_local);
		mBtnRemote = (Button)findViewById(R.id.btn_help_remote);			
		
		mBtnLocal.setOnClickListener(this);
		mBtnRemote.setOnClickListener(this);
		
		// init listener		
		iv.setOnTouchListener(new MyTouch());	
		
	
		//init handler to get touch event
		if(mHandler != null)
			mHandler.getLooper().quit();
		// The looper of any previous handler is quit before a new thread is started, so rebuilding
		// on a configuration change does not leave the older thread running.
		HandlerThread t = new HandlerThread("looper");
		t.start();
		mHandler = new Handler(t.getLooper(),new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {				
				switch(msg.what) {						
					case CHECK_GUESTURE:
						
						// This check runs on the background thread and starts the test page only
						// when isOpenGesture succeeds.
						if(isOpenGesture()) {
							Intent targetIntent = new Intent();
							targetIntent.setClass(mThis, SettingPageForTest.class);
							startActivityForResult(targetIntent,queryCode);
						}
						break;
					default:
						break;
				}
				
				return true;
			}
		});
		
		FM.getInstance();
		FM.setTechMode(false);
		
	}
	
	@Override
	protected void onDestroy() {
		if(mHandler != null)
			mHandler.getLooper().quit();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initRes();
		
		// mIsLocal defaults to false, so if neither tab was clicked yet the remote tab is shown
		// after rotation, even though initRes loaded the local picture.
		if(mIsLocal) {
			mBtnLocal.performClick();
		} else {
			mBtnRemote.performClick();
		}
		
	}
	
	/**
	 * Each qualifying event adds one point per finger, so the four lists grow together and index i
	 * is one sample of all four fingers.
	 */
	private void getPoints(MotionEvent e) {
		
		int count = e.getPointerCount();
		
		if( count != maxPoint)
			return;
		
		for(int id=0; id<count;id++) {
			Point point = new Point();
			point.x = (int)e.getX(id);
			point.y = (int)e.getY(id);
			switch(id) {
				case 0:
					mP1.add(point);
					break;
				case 1:
					mP2.add(point);
					break;
				case 2:
					mP3.add(point);
					break;
				case 3:
					mP4.add(point);
					break;
			}
			
		}
		
	}
	
	private boolean isOpenGesture() {
		
		boolean isOpen = false;
		
		// For each sample, xOffset is the horizontal gap between fingers 1 and 3, and yOffset the
		// horizontal gap between fingers 2 and 4. With no samples, x.get(-1) throws
		// IndexOutOfBoundsException, which is caught, and false is returned.
		try {
			Log.i("tag", "size="+mP1.size());
			ArrayList<Integer> x = new ArrayList<Integer>();
			ArrayList<Integer> y = new ArrayList<Integer>();
			
			for(int i=0; i<mP1.size();i++) {
				Point p1 = mP1.get(i);
				Point p2 = mP2.get(i);
				Point p3 = mP3.get(i);
				Point p4 = mP4.get(i);
				
				// between p1 and p3
				int xOffset = Math.abs(p1.x - p3.x);
				// between p2 and p4
				int yOffset = Math.abs(p2.x - p4.x);
				
				x.add(xOffset);
				y.add(yOffset);		
				
			}
			
			int offset;
			
			// Both gaps must grow by more than TOLERANCE from the first sample to the last. For
			// example, a gap going from 100 to 160 passes (60 > 50), 100 to 140 fails, and a pinch
			// gives a negative offset.
			offset = x.get(x.size()-1) - x.get(0);
			if(offset > TOLERANCE) {
				
				offset = y.get(y.size()-1) - y.get(0);
				if(offset > TOLERANCE) {
					isOpen = true;
				}
				
			}
			
			
		} catch(IndexOutOfBoundsException e) {
		}
		
		return isOpen;
		
	}

	class MyTouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			
			int action = e.getAction();		
			
			
			switch(action) {
			
				case MotionEvent.ACTION_DOWN:
					
					// A new first finger starts fresh lists, which discards the previous gesture.
					mP1 = new ArrayList<Point>();
					mP2 = new ArrayList<Point>();
					mP3 = new ArrayList<Point>();
					mP4 = new ArrayList<Point>();
					
					break;
				case MotionEvent.ACTION_MOVE:
					
					// filter
					if(e.getPointerCount() != 4)
						return false;
					
					// get multi-finger point
					getPoints(e);					
					
					break;				
				// ACTION_UP fires when the last finger lifts, so the check is queued once per
				// gesture.
				case MotionEvent.ACTION_UP:
					
					Message msg = mHandler.obtainMessage(CHECK_GUESTURE, null);
					mHandler.sendMessage(msg);
					break;	
					
			}
			
			return true;
		}
		
	}

	@Override
	public void onClick(View v) {		
		
		// Both tabs set mIsLocal, swap the picture for the current orientation, set the text and
		// highlight the chosen button while dimming the other.
		ImageView iv = (ImageView)findViewById(R.id.imgHelpInfo);
		TextView tv = (TextView)findViewById(R.id.txt_help_content);
		
		switch(v.getId()) {
			case R.id.btn_help_local:
				
				mIsLocal = true;
				
				if(mIsLand)
					iv.setBackgroundResource(R.drawable.mydlink_help1_land);
				else iv.setBackgroundResource(R.drawable.mydlink_help1);
				tv.setText(this.getResources().getString(R.string.help_local));
				
				mBtnLocal.setTextColor(getResources().getColor(R.color.skyblue));
				mBtnRemote.setTextColor(getResources().getColor(R.color.snow));
				
				break;
			case R.id.btn_help_remote:
				
				mIsLocal = false;
				
				if(mIsLand)
					iv.setBackgroundResource(R.drawable.mydlink_help2_land);
				else iv.setBackgroundResource(R.drawable.mydlink_help2);
				tv.setText(this.getResources().getString(R.string.help_remote));
				
				mBtnLocal.setTextColor(getResources().getColor(R.color.snow));
				mBtnRemote.setTextColor(getResources().getColor(R.color.skyblue));
				
				break;
		}	
			
		
	}

}
