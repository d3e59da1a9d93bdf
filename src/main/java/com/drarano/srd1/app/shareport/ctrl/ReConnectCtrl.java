/*
 * Finds the device on the local network by mDNS, stores its address in the shared settings and
 * then initializes DRWS with those settings. doLocalConnect starts an MdnsMonitor, sends the
 * service query one second later and arms a timeout. A response cancels the timeout, writes the ip
 * and port, sets local link mode and runs initDrws on a new thread. An error or the timeout stops
 * the monitor and, if no address arrived, asks FM to show the login string. All state lives in
 * static fields shared by every caller, and the listener methods are empty.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.page.MusicPage;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.mdns.MdnsHandler;
import com.drarano.srd1.lib.protocol.mdns.MdnsMonitor;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;

public class ReConnectCtrl implements IDrwsListener{

	private ReConnectCtrl(){
		
	}
	
	static ReConnectCtrl mThis;
	static Context mContext;
	static MdnsMonitor mdns;
	static int MDNS_MAX_TIME = 15000;
	static String mService="D-Link SharePort Web Access._http._tcp.local";
	static Handler mMdnsWaitHandler;
	static boolean bGetIP;
	static long mErrCode;
	static boolean mAccessRunning;
	/**
	 * Each call replaces the stored context, even when the single instance already exists.
	 */
	public static ReConnectCtrl getInstance(Context context)
	{
		mContext = context;
		
		if(mThis==null)
		{
			mThis = new ReConnectCtrl();
		}
		
		return mThis;
	}
	/**
	 * Returns false when the music page has no service or the service has no player.
	 */
	public boolean isMusicBackround(){
		if (MusicPage.mMusicService != null){
			MediaPlayer player =MusicPage. mMusicService.getPlayerHandle();
			if (player != null){
				return player.isPlaying();
			}
		}
		return false;
	}
	/**
	 * Passes the current settings to FM's DRWS init with a listener whose callbacks are empty,
	 * stores the returned code in mErrCode and returns it; exceptions from init reach the caller.
	 */
	protected static long initDrws() throws Exception{
		
		 SettingInfo info = FM.getInstance().getSettingInfo();
		 mErrCode = FM.getDrws().init(info, new IDrwsListener(){

			@Override
			public void taskCompleted(long taskId, String taskName, String result) {
			}

			@Override
			public void progress(int currentSize, int totalSize) {
				
			}

			@Override
			public void error(int errorId, String errorMsg) {

			}
			 
		 });
		 return mErrCode;
	 }
	/**
	 * 内网创建指定的udp连接(本地)
	 */
	
	public static void doLocalConnect(Context context)
	{
		initMdns(context);
	}
	
	
	
	static void initMdns(final Context context){
		
    	// A Handler created with no arguments binds to the calling thread's looper, so initMdns
    	// must run on a thread that has one, such as the UI thread.
    	mMdnsWaitHandler=new Handler();
		// Reset for each search so the timeout and error paths can tell whether this search found
		// an address.
		bGetIP=false;
		// *********
		// * 超时,退出
		// ********
		class MdnsEnd implements Runnable {			
			@Override
			public void run() {
				if (mdns !=null){								
					Log.i("tag", "call mdns leave");									
					if(mdns != null)
					{
						mdns.submitQuit();
						mdns=null;
					}
					if(!bGetIP)
						FM.setShowLoginString(true);
				}
			}
		}
		final MdnsEnd mdnsEnd = new MdnsEnd();
		
		mdns=	new MdnsMonitor(context,new MdnsHandler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch (msg.what) {
				
				// 成功获得IP地址
				case MDNS_RSP:
					if (msg.obj instanceof MdnsPacket){
						handleRsponse((MdnsPacket) msg.obj);
					}
					break;
				case MDNS_ERR:
					if (msg.obj instanceof String){
						handleError((String) msg.obj);
					}
					break;
				}			
			}
			private void handleRsponse(MdnsPacket packet){
				// Cancel the pending timeout so it cannot later quit a monitor or show the login
				// prompt after this success.
				mMdnsWaitHandler.removeCallbacks(mdnsEnd);
	    		SettingInfo info = FM.getInstance().getSettingInfo();
	    		Log.i("tag","name="+packet.getName()+",ip="+packet.getAddress().getHostAddress()+",port="+packet.getPort()+",id="+info.getId());
	    		
	    		SettingInfo newInfo = FM.getInstance().getSettingInfo();
	    		newInfo.setIp(packet.getAddress().getHostAddress());
	    		newInfo.setPort(packet.getPort());
	    		newInfo.setId(info.getId());
	    		newInfo.setPwd(info.getPwd());
	    		FM.getInstance().setSettingInfo(newInfo);
	    		
	    		bGetIP=true;
				FM.setLinkState(FM.MODE_LOCAL);
				// DRWS init runs off the handler's thread; if it throws, mErrCode is set to 0.
				new Thread(new Runnable() {  
			        @Override  
			        public void run() {  
			        	try {
			        		mErrCode = initDrws();
						} catch (Exception e) {
							mErrCode=0;
							e.printStackTrace();
						}

			        }  
			        }).start();
				// Stop the monitor after the first answer and clear the shared reference, so the
				// timeout task finds nothing to stop.
				if(mdns!=null)
				{
					mdns.submitQuit();
					mdns=null;		
				}
				
			}
			private void handleError(String error){
				Log.i("tag", "mdns error("+error+")");
				mMdnsWaitHandler.removeCallbacks(mdnsEnd);								
				if(mdns != null)
				{
					mdns.submitQuit();
					mdns=null;
				}
				if(!bGetIP)
				FM.setShowLoginString(true);
			}			
		});			
		//启动mDNS模块
		mdns.start();
		// The query waits one second after start; if an error has already cleared mdns by then,
		// only a log line is written.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				if (mdns !=null){
					mdns.submitQuery(mService);
				}
				else
				{
					Log.i("tag","mdns error");
				}
			}

		}, 1000);
		// 超时退出		
		Log.i("tag", "call mdns start");	
		// With MDNS_MAX_TIME at 15000 ms, a search that gets neither a response nor an error ends
		// after 15 seconds.
		mMdnsWaitHandler.postDelayed(mdnsEnd, MDNS_MAX_TIME);
		
		return;
    }
	@Override
	public void taskCompleted(long taskId, String taskName, String result) {
		
	}
	@Override
	public void progress(int currentSize, int totalSize) {
		
	}
	@Override
	public void error(int errorId, String errorMsg) {
		
	}
	
}
