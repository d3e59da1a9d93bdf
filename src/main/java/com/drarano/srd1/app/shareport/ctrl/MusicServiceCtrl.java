/*
 * Binds a caller's context to the local MusicService and passes connect and disconnect events on
 * to an IServiceDelegate. connectToService creates the ServiceConnection and binds with
 * auto-create; once binding completes, the service is taken from the binder and handed to the
 * delegate. disconnectFromService unbinds only while a connection is held and then clears it, so a
 * second call does nothing.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.drarano.srd1.app.shareport.service.IServiceDelegate;
import com.drarano.srd1.app.shareport.service.MusicService;

public class MusicServiceCtrl {
	
	Context mContext;
	Service mService;
	IServiceDelegate mDelegate;
	ServiceConnection mServiceConnection;
	
	public MusicServiceCtrl(Context context,IServiceDelegate delegate){
		mContext = context;
		mDelegate = delegate;
	}
	
	public void connectToService() {
		
		mServiceConnection = new ServiceConnection() {
		
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {

				// The binder is cast to MusicService.LocalBinder, so this connection expects the
				// binder type that MusicService hands out.
				mService = ((MusicService.LocalBinder)binder).getService();
				
				// 回调用户的 connection 句柄，完成联接。
				Log.i("music","MusicServiceCtrl.onServiceConnected");
								
				// A null delegate is allowed; the service is still stored in mService.
				if (mDelegate != null)
					mDelegate.onServiceConnected(mService);
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {

				// 回调用户的 disconnect 句柄，完成断开连接。
				if (mDelegate != null)
					mDelegate.onServiceDisconnect(mService);
			}

		};
		
        Intent intent = new Intent(mContext,MusicService.class);
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);        
	}
	
	public void disconnectFromService() {
        // Detach existing connection.
		Log.i("music","MusicServiceCtrl.disconnectFromService");
		
		if (mServiceConnection != null) {			
			mContext.unbindService(mServiceConnection);
			// Clearing the field stops a second unbindService on the same connection, which
			// Android rejects with an exception.
			mServiceConnection = null;
		}
	}

}
