/*
 * Plays one streamed track at a time for bound clients and reports progress back through a
 * registered MusicDelegate. A client binds, gets the service from LocalBinder, calls regDelegate
 * to supply the Context and delegate, then calls playMusic with a URL. The player prepares
 * asynchronously, and PreparedListener starts playback, reports the duration and launches
 * SeekMonitor. SeekMonitor then reports the position once a second, while BufferListener reports
 * buffering and flags stalls. The service holds a partial wake lock and a Wi-Fi lock from onCreate
 * until onDestroy releases them together with the player, and it also keeps four track lists that
 * callers read and clear through synchronized accessors.
 */
package com.drarano.srd1.app.shareport.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.ctrl.MusicDelegate;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends Service {	
	
	MediaPlayer		mPlayer;
	Context			mContext;
	
	PowerManager	mPM;
	WakeLock		wakeLock;	
	
	MusicDelegate	mDelegate = null;
	WifiLock 		wifiLock = null;	    
	
	SeekMonitor		mSeekTask = null;
	
	/**
	 * Track duration in milliseconds, set only in onPrepared when a delegate is registered; until
	 * then it keeps the previous track's value, and BufferListener scales from it.
	 */
	int				mMax = 0;
	
	Handler			keepAliveHandler = null;
	Runnable		keepAliveRunnable = null;
	
	boolean			bKeepAliveRunning = false;
	
	private List<DrwsFileInfo> mMusicQueue = new ArrayList<DrwsFileInfo>();
	List<DrwsFileInfo>		mMusicRandomQueue = new ArrayList<DrwsFileInfo>();
	List<DrwsFileInfo>	 	mMusicQueueFromList = new ArrayList<DrwsFileInfo>();
	List<DrwsFileInfo>		mRandomListTmp = new ArrayList<DrwsFileInfo>();
	
	/**
	 * Each getter hands back the live list itself, so the lock covers only the return, not what
	 * the caller later does to the list.
	 */
	public synchronized List<DrwsFileInfo>	getRandomTmpQueue() { return mRandomListTmp; }
	
	public synchronized void clearRandomTmpQueue() {
		if (mRandomListTmp != null) {
			mRandomListTmp.clear();
		}
	}
	
	public synchronized List<DrwsFileInfo> getPlayListMusicQueue() { return mMusicQueueFromList; }
	
	public synchronized void clearPlayListMusicRandomQueue() {
		if (mMusicQueueFromList != null) {			
			mMusicQueueFromList.clear();
		}
	}
	
	public synchronized List<DrwsFileInfo> getMusicRandomQueue() {
		return mMusicRandomQueue;
	}
	
	public synchronized void clearMusicRandomQueue() {
		if (mMusicRandomQueue != null) {			
			mMusicRandomQueue.clear();
		}
	}
	
	public synchronized List<DrwsFileInfo> getMusicPlayQueue() {
		return mMusicQueue; 
	}
	
	public synchronized void clearMusicPlayQueue() {
		if (mMusicQueue != null) {			
			mMusicQueue.clear();
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return new LocalBinder();
	}
	
	/**
	 * Must run before playMusic, because mContext is set only here and setDataSource needs it. A
	 * delegate registered mid-track gets the duration at once instead of waiting for the next
	 * onPrepared.
	 */
	public void regDelegate(Context ctx, MusicDelegate delegate) {
		
		mContext = ctx;
		mDelegate = delegate;
		
		if (mPlayer != null && mDelegate != null) {
			if (mPlayer.isPlaying()) {
				mDelegate.durationOfMusic(mPlayer.getDuration());
			}
		}
		
	}
	
	public void stopPlay() {
	
		if(mPlayer != null) {
			// stop() followed by reset() returns the player to its idle state, which setDataSource
			// requires when switching tracks.
			mPlayer.stop();
            mPlayer.reset();
            
            if (mSeekTask != null) {				
				mSeekTask.cancel(true);				
			}
            
		}
	}
	
	public void pausePlay() {
		
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}
	
	public void startPlay() {
		
		if (mPlayer.isPlaying() == false) {
			mPlayer.start();
		}
		
        if(bKeepAliveRunning == false)
        	doKeepAliveLooper();           
       
	}
	
	/**
	 * A null URL is ignored and the current track keeps playing. IOException and the state
	 * exceptions from setDataSource reach the caller before any listener is attached.
	 */
	public void playMusic(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
		
		if (url == null) {
			return;
		}
		
		stopPlay();
		
		Uri uri = Uri.parse(url);
		
		// mPlayer is null after closeMediaPlayer, so a fresh player is created here.
		if(mPlayer == null)
			mPlayer = new MediaPlayer();
		
		mPlayer.setDataSource(mContext, uri);
		// prevent phone sleep while streaming music
		mPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);	
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);                               
		mPlayer.prepareAsync();

		// New listener objects are built for every track, so BufferListener's stall counters start
		// from zero each time.
		mPlayer.setOnErrorListener(new ErrorListener());
		mPlayer.setOnCompletionListener(new CompletionListener());
		mPlayer.setOnInfoListener(new InfoListener());
		mPlayer.setOnPreparedListener(new PreparedListener());
		mPlayer.setOnBufferingUpdateListener(new BufferListener());   
	}
	
	// No-op: keep-alive polling is not active.
	private void doKeepAliveLooper() {
	}
	
	// No-op: keep-alive polling is not active.
	private void stopKeepAlive() {
	}

	public class InfoListener implements OnInfoListener {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {

			return false;
		}
		
	}
	
	public class PreparedListener implements OnPreparedListener {

		@Override
		public void onPrepared(MediaPlayer mp) {

			// Uses the field rather than mp; both refer to the same player here.
			int pos = mPlayer.getCurrentPosition();
			int dur = mPlayer.getDuration();
			Log.i("music", String.format("MediaPlayer.PreparedListener: %d %d", pos, dur));
			
			if (mDelegate != null) {
				mMax = mPlayer.getDuration();
				mDelegate.durationOfMusic(mMax);
			}
			mPlayer.start();
            
            // Any monitor from a previous track is cancelled so that only one loop reports
            // positions.
            if (mSeekTask != null) {				
				mSeekTask.cancel(true);				
			}
            
            mSeekTask = new SeekMonitor();			
			// The argument is not read by doInBackground.
			mSeekTask.execute(0);
		}
		
	}
	
	class KeepAliveRunnable implements Runnable {

		@Override
		public void run() {
		
			DrwsProtocol drws = FM.getDrws();
			if (drws != null) { // drws keep alive
				
				Log.i("music", "KeepAliveRunnable");
				drws.listRoot();
				doKeepAliveLooper();
			}
		}
		
	}
	
	public class CompletionListener implements OnCompletionListener {

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			int pos = mPlayer.getCurrentPosition();
			int dur = mPlayer.getDuration();
			Log.i("music", String.format("MediaPlayer.OnCompletionListener: %d %d", pos , dur));
			
			if (mDelegate != null) {
				mDelegate.endPlay();				
			}
		}
		
	}
	
	public class ErrorListener implements OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
					
			if (mDelegate != null) {
				mDelegate.err(what, extra);				
			}
			
			stopKeepAlive();
			
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
		
	}
	
	public final class LocalBinder extends Binder {
		
	    public MusicService getService() {
	    	return MusicService.this;
	    }
	}
	
	public class BufferListener implements OnBufferingUpdateListener {

		int 	bufferKeep = 0;
		int		bufferCnt = 0;
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			
			
			if (mDelegate != null) {
				
				// Turns the buffered percentage into a position in milliseconds, e.g. mMax 240000
				// and 25 percent give 60000.
				int pos = (mMax*percent)/100;				
				
				Log.i("music", "mMax=" + mMax + " BufferListener=" + pos );
				
				Log.i("music", "bufferCnt= " + bufferCnt);
				mDelegate.bufferPos(pos);				
				
				// Counts consecutive updates that report the same position. After 101 repeats
				// short of the end, err(100, 0) is sent and the count restarts, so a long stall is
				// reported again every 101 updates. A buffer that is full (pos equal to mMax)
				// never triggers it.
				if (bufferKeep == pos) {
					bufferCnt++;
					if (bufferCnt > 100) { // buffering has stalled
						bufferCnt = 0;
						
						if (pos < mMax) {
							if (mDelegate != null) {
								mDelegate.err(100, 0);
							}
						}
					}
					
				}
				else {
					bufferKeep = pos;
					bufferCnt = 0;
				}
			}
			
		}
		
	}
	
	@Override
	public void onCreate() {		
		
		mPlayer = new MediaPlayer();
		
		// Both locks are held for the service's whole life and are released only in
		// closeMediaPlayer.
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				MusicService.class.getName()); 
		
		if (wakeLock != null) {
			wakeLock.acquire();
		}
	
		WifiManager wifiManager  = (WifiManager) getSystemService(Context.WIFI_SERVICE);	
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");    
		
		if (wifiLock != null){ 
	        wifiLock.acquire(); 
	    }	
		
		doKeepAliveLooper();
		
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {
		
		closeMediaPlayer();
		
		stopForeground(true);
		
		super.onDestroy();
	}

	class SeekMonitor extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onCancelled() {
			
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
			super.onProgressUpdate(values);

			// onProgressUpdate runs on the main thread, so the delegate is called there rather
			// than from the background loop.
			if (mDelegate != null) {
				mDelegate.seekPos(values[0]);				
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			
			// The loop ends when the task is cancelled or when closeMediaPlayer nulls mPlayer, and
			// it checks at most about once a second.
			while(this.isCancelled() == false && mPlayer != null) {
				
				SystemClock.sleep(1000);
				
				// Copies the field once so that it cannot turn null between the null check and the
				// calls below.
				MediaPlayer player = mPlayer;
				if (player != null) {
					
					try {
						if (player.isPlaying() ) {
							
							int pos = player.getCurrentPosition();
							this.publishProgress(pos);
						}
					} catch (IllegalStateException e) {
						// The player was released on the main thread; stop polling.
						break;
					}
				}
			}
			return null;
		}

	}
	
	public MediaPlayer getPlayerHandle() {
		return mPlayer;
	}
	
	private void closeMediaPlayer(){
	    stopKeepAlive();
	    
	    if(mPlayer != null){
	        mPlayer.stop();
	        mPlayer.release();
	    }
	    
	    if (wifiLock != null) {
	    	wifiLock.release();
	    }
	    
	    if (wakeLock != null) {
	    	wakeLock.release();
	    }
	    
	    // Nulling the player ends SeekMonitor's loop and makes the next playMusic build a new one.
	    mPlayer = null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);		
	}
	
	
}
