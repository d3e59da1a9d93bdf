/*
 * Binds to DownloadQueueService in the local process and passes connect and disconnect events,
 * with the service instance, on to an IServiceDelegate. connectToService has to run before
 * disconnectService has any effect. disconnectService unbinds and clears the stored connection, so
 * a second call does nothing.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.drarano.srd1.app.shareport.service.DownloadQueueService;
import com.drarano.srd1.app.shareport.service.IServiceDelegate;

public class DownloadServiceCtrl {
	
	
	ServiceConnection mServiceConnection;
	Service mService;
	Context mContext;
	IServiceDelegate mDelegate;
	
	public DownloadServiceCtrl(Context context,
			IServiceDelegate delegate) {
		this.mContext = context;
		this.mDelegate = delegate;
	}
	
	public void connectToService() {
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The cast requires the binder to be the LocalBinder of the in-process
				// DownloadQueueService.
				mService = ((DownloadQueueService.LocalBinder)service).getService();
				Log.i("DownloadQueueService", 
					"DownloadQueueService.onServiceConnected");
				if (mDelegate != null) {
					mDelegate.onServiceConnected(mService);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				if (mDelegate != null) {
					// Passes the service instance saved at connect time, because mService is not
					// cleared here.
					mDelegate.onServiceDisconnect(mService);
				}
			}
        	
        };
        
        Intent intent = new Intent(mContext, DownloadQueueService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        mContext.bindService(intent, mServiceConnection, 
        	Context.BIND_AUTO_CREATE);
	}
	
	public void disconnectService() {
		Log.i("tag", "DownloadQueueService.disconnectService");
		if (mServiceConnection != null) {
			mContext.unbindService(mServiceConnection);
			mServiceConnection = null;
		}
	}

}
