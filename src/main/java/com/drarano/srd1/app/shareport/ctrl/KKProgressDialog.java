/*
 * Shows at most one tracked progress dialog at a time, dismisses it when a timeout runs out and
 * then notifies a listener. Each show call cancels a previous dialog that is still visible and
 * restarts the single shared timer, so only the latest call's timeout and listener apply.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class KKProgressDialog {
	/**
	 * Created when the class loads, so the no-argument Handler binds to that thread's Looper; the
	 * class must first be used on a thread that has one.
	 */
	static TimeoutHandler mTimeoutHandler = new TimeoutHandler();;
	static TimeoutRunnable mTimeoutRunnable = new TimeoutRunnable();;
	static final long DEF_TIMEOUT = 15*1000;
	private static ProgressDialog mDialog;
	private static ITimeoutListener mListener;
	
	private KKProgressDialog() {

	}

	public static ProgressDialog show(Context context, CharSequence title, 
			CharSequence message, long timeout, ITimeoutListener listener) {
		if (mDialog == null) {
			mDialog = ProgressDialog.show(context, title, message);			
		} else {
			if (mDialog.isShowing() == true) {
				mDialog.cancel();
			}
			mDialog = ProgressDialog.show(context, title, message);
		}
		
		// A timeout of 0 becomes the default 15*1000 = 15000 ms.
		if (timeout == 0) {
			timeout = DEF_TIMEOUT;
		}
		
		mListener = listener;
		// Removing the pending run first stops an earlier timeout from dismissing this new dialog
		// too soon.
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		mTimeoutHandler.postDelayed(mTimeoutRunnable, 
			timeout);
		
		return mDialog ;
	}
	
	public static ProgressDialog getProgress() {
		return mDialog;
	}
	
	static class TimeoutRunnable implements Runnable {
		public void run() {	
			// If the caller already dismissed the dialog, the listener is not notified.
			if (mDialog != null && mDialog.isShowing() == true) {
				mDialog.dismiss();
				if (mListener != null) {
					mListener.onTimeout();
				}
			}
		}
	}
	
	static class TimeoutHandler extends Handler {
		public TimeoutHandler() {
			
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	public interface ITimeoutListener {
		void onTimeout();
	}
}
