/*
 * Streams audio from a URI through one shared MediaPlayer and reports duration, playback position,
 * buffered position, completion and errors to one registered MusicDelegate. playMusic first tears
 * down any earlier player through stopPlay, then builds a new player, starts asynchronous
 * preparation and takes a Wi-Fi lock. PreparedListener then starts playback and launches a
 * SeekMonitor task that publishes the current position about once a second. stopPlay and
 * SeekMonitor synchronize on the class object, so the polling thread does not query the player
 * while stopPlay is releasing it. The player, context and duration are static and shared by every
 * caller of the singleton.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class CopyOfMusicCtrl {
	/**
	 * Singleton instance, created on the first getInstance call and reused afterwards.
	 */
	static CopyOfMusicCtrl mThis;
	MusicDelegate mDelegate = null;
	static MediaPlayer mPlayer = null;
	SeekMonitor mSeekTask = null;
	/**
	 * Duration in milliseconds, set in PreparedListener only when a delegate is registered; until
	 * then it keeps its earlier value, 0 before any prepare, and BufferListener scales against it.
	 */
	static int mMax;
	static Context mContext;
	/**
	 * Acquired in playMusic and released in stopPlay; each playMusic call creates a new lock
	 * object.
	 */
	WifiManager.WifiLock wifiLock = null;
	
    
	// private
    private CopyOfMusicCtrl() {
    }
    
	/**
	 * The context from the most recent call replaces mContext, and playMusic uses it for the data
	 * source, the wake mode and the Wi-Fi service.
	 */
	public static CopyOfMusicCtrl getInstance(Context context) {
        if (mThis == null) {
            mThis = new CopyOfMusicCtrl();
        }
        mContext = context;
        return mThis;
    }
	
	public MediaPlayer getPlayerHandle() {
		return mPlayer;
	}
	
	/**
	 * When a player already exists, the new delegate is sent the current duration at once, so a
	 * delegate registered after playback began still learns it.
	 */
	public void regDelegate(MusicDelegate p) {
		mDelegate = p;
		if (mPlayer != null && mDelegate != null) {
			mDelegate.durationOfMusic(mPlayer.getDuration());
		}
	}
	
	public void playMusic(String uri) throws 
		IllegalArgumentException, SecurityException, 
		IllegalStateException, IOException 
	{
		// A null URI is ignored and leaves any current playback running.
		if (uri == null) return;
		
		// Stopping first keeps the rule of at most one player and one held Wi-Fi lock at a time.
		stopPlay();
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
				
		Uri myUri = Uri.parse(uri);
        mPlayer.setDataSource(mContext, myUri);
        mPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Playback does not start here; PreparedListener starts it once preparation finishes.
        mPlayer.prepareAsync(); // might take long! (for buffering, etc)
        mPlayer.setOnErrorListener(new ErrorListener());
        mPlayer.setOnCompletionListener(new CompletionListener());
        mPlayer.setOnInfoListener(new InfoListener());
        mPlayer.setOnPreparedListener(new PreparedListener());
        mPlayer.setOnBufferingUpdateListener(new BufferListener());
        
        
		WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
	    wifiLock.acquire();
	}
	
    /**
     * Releases the Wi-Fi lock, then stops, resets and releases the player, clears it and cancels
     * the position poller. When no player exists this does nothing, including leaving the lock
     * alone.
     */
    public void stopPlay() {
    	synchronized (CopyOfMusicCtrl.class) {
    	if (mPlayer != null) {
    		if (wifiLock != null && wifiLock.isHeld()) {
    			wifiLock.release();
    		}
    		mPlayer.stop();
    		mPlayer.reset();
    		mPlayer.release();
    		mPlayer = null;
    		
        	if (mSeekTask != null) {
        		mSeekTask.cancel(true);
        	}
    	}
    	}
    }
    
    /**
     * Requires a live player, meaning playMusic has been called and stopPlay has not run since.
     */
    public void pausePlay() {
    	if (mPlayer.isPlaying() == true) {
    		mPlayer.pause();
    	}
    }
    
    /**
     * Same precondition as pausePlay; resumes only when the player is not already playing.
     */
    public void startPlay() {
    	if (mPlayer.isPlaying() == false) {
    		mPlayer.start();
    	}
    }
    
    
    /**
     * Background poller: doInBackground reads the position on a worker thread, and
     * onProgressUpdate hands it to delegate.seekPos on the UI thread. The loop ends when the task
     * is cancelled or the player is gone.
     */
    class SeekMonitor extends AsyncTask<Integer, Integer, Integer> {
    	
		@Override  
        protected void onCancelled() {  
			super.onCancelled();
        }  

		@Override  
        protected void onProgressUpdate(Integer... leftTime) { 
	        super.onProgressUpdate(leftTime);
        	if (mDelegate != null) {
        		mDelegate.seekPos(leftTime[0]);
        	}
       	
        }  

		@Override
		protected Integer doInBackground(Integer... leftSeconds) {
            while (isCancelled() == false) {
            	if (mPlayer == null) {
            		break;
            	}
            	// Because the sleep comes before the read, the first position arrives about one
            	// second after playback starts.
            	SystemClock.sleep(1000);

            	synchronized (CopyOfMusicCtrl.class) {
            		// Positions are published only while the player is actually playing, so a
            		// paused player produces no updates.
            		if (mPlayer != null && mPlayer.isPlaying() == true) {
                		Integer[] pos = new Integer[1];
                		pos[0] = mPlayer.getCurrentPosition();
                		publishProgress(pos);
                	}            		
            	}
            }
            
			return null;
		}
    	
    }
    
    public class InfoListener implements OnInfoListener {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			
			// Returning false reports that no info event was handled here.
			return false;
		}
    	
    }
    
    public class PreparedListener implements OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// These two values are read only for the log line below.
			int pos = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			Log.i("tag", 
				String.format("MediaPlayer.PreparedListener: %d %d", pos, duration));
			if (mDelegate != null) {
				mMax = mPlayer.getDuration();
				mDelegate.durationOfMusic(mMax);
			}
            mPlayer.start();
            
            // Cancelling the earlier task keeps exactly one poller running per prepared track.
            if (mSeekTask != null) {
        		mSeekTask.cancel(true);
        	}
            mSeekTask = new SeekMonitor();
            mSeekTask.execute(0);
		}
    	
    }
    
    public class CompletionListener implements OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer arg0) {
			int pos = mPlayer.getCurrentPosition();
			int duration = mPlayer.getDuration();
			Log.i("tag", 
				String.format("MediaPlayer.OnCompletionListener: %d %d", pos, duration));
			if (mDelegate != null) {
				// Notifies the delegate only; the player itself is not stopped or released here.
				mDelegate.endPlay();
			}
		}
    	
    }

    public class ErrorListener implements OnErrorListener {

		@Override
		public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
			if (mDelegate != null) {
				mDelegate.err(arg1, arg2);
			}
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// OnCompletionListener.
			return true;
		}
    	
    }

    public class BufferListener implements OnBufferingUpdateListener {

		@Override
		public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
			if (mDelegate != null) {
				// Turns the buffered percentage into a position in milliseconds. For example, mMax
				// 200000 and 45 percent give 200000*45/100 = 90000. The product is an int, so it
				// stays exact only while mMax*100 fits in an int.
				int pos = mMax*arg1/100;
				Log.i("tag", "mMax=" + mMax + " BufferListener=" + pos);
				mDelegate.bufferPos(pos);
			}
		}
		
	}

}
