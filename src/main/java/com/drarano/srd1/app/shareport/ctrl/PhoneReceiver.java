/*
 * Pauses or stops music playback around phone calls and resumes it when the phone goes idle.
 * onReceive copies the shared MusicPage service references. An outgoing-call broadcast stops a
 * playing player and sets mCalloutPalying; any other broadcast registers the listener for
 * call-state changes. The listener pauses playback on ringing and restarts it on idle, keeping
 * MusicPage.mIsPlaying in step and notifying the optional delegate.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.app.shareport.service.MusicService;

public class PhoneReceiver extends BroadcastReceiver {
	Context mContext;
	MusicServiceCtrl mMusicServiceCtrl;
	MusicService mMusicService;
	/**
	 * Set when an outgoing call stopped playback, and cleared at idle.
	 */
	boolean mCalloutPalying = false;
	/**
	 * Set when ringing paused playback, and cleared at idle so a later idle does not restart the
	 * music.
	 */
	boolean mPausedForCall = false;
	enum Command {
		HandleCallOut, HandleCallIn
	}

	PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// With no service or player there is nothing to pause or resume, so every state change
			// is ignored.
			if (mMusicService == null || mMusicService.getPlayerHandle() == null)
			{
				return;
			}
			switch (state) {

			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("tag", "CALL_STATE_IDLE");
				// Read before both flags are cleared, so a single idle after a call resumes
				// playback at most once.
				boolean resume = mCalloutPalying || mPausedForCall;
				mPausedForCall = false;
				if (mCalloutPalying) {
					if (mPhoneDelegate != null) {
						mPhoneDelegate
								.phoneStateChanged("CALL_STATE_RINGING");
					}
					mCalloutPalying = false;
				}
				// Idle resumes playback only when a call had stopped or paused the music.
				if (resume && !MusicPage.mIsPlaying)
				{
					mMusicService.startPlay();
					MusicPage.mIsPlaying = true;
				}
				break;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i("tag", "listener=CALL_STATE_OFFHOOK");
				
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				{
					Log.i("tag", "CALL_STATE_RINGING");
					// Ringing while music is stopped leaves mPausedForCall false, so the next idle
					// will not start playback.
					if (MusicPage.mIsPlaying)
					{
						mMusicService.pausePlay();
						mPausedForCall = true;
						MusicPage.mIsPlaying = false;
						if (mPhoneDelegate != null) 
						{	
							mPhoneDelegate.phoneStateChanged("CALL_STATE_RINGING");
						}	
				    }	
				}	
				break;

			}
		}

	};

	PhoneStateDelegate mPhoneDelegate;

	public PhoneReceiver() {
	}

	public PhoneReceiver(PhoneStateDelegate phoneDelegate) {
		mPhoneDelegate = phoneDelegate;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		// Copied from MusicPage's static fields on every broadcast; without a controller the
		// broadcast is ignored.
		mMusicServiceCtrl = MusicPage.mMusicServiceCtrl;
		mMusicService = MusicPage.mMusicService;
		if (mMusicServiceCtrl  == null)
		{
			return;
		} 
		if (intent == null) {
			return;
		}
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			Log.i("tag", "ACTION_NEW_OUTGOING_CALL");
			mCalloutPalying = false;
			if (mMusicService == null)
				return;
			if (mMusicService.getPlayerHandle() == null) {
				return;
			}
			if (mMusicService.getPlayerHandle().isPlaying()) {
				mMusicService.stopPlay();
				MusicPage.mIsPlaying = false;
				mCalloutPalying = true;
			}
		} else {
			// Every action other than an outgoing call registers the same listener object again.
			TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(listener,
					PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

}
