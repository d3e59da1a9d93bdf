/*
 * Flow stage that checks connectivity through CommonFun on a background thread and posts one of
 * three responses: no connection, Wi-Fi or mobile. Wi-Fi is tested only once the device is online,
 * so an offline device always reports no connection.
 */
package com.drarano.srd1.app.shareport.flow.stage;

import android.util.Log;

import com.drarano.srd1.app.shareport.flow.FlowDelegate;
import com.drarano.srd1.app.shareport.flow.FlowEngine;
import com.drarano.srd1.app.shareport.flow.IFlow;
import com.drarano.srd1.lib.misc.CommonFun;

public class CheckNetwork implements IFlow{
	FlowDelegate mDelegate;
	
	public CheckNetwork(FlowDelegate d)
	{
		mDelegate = d;
	}
	
	@Override
	public void doFlow(final FlowEngine.FlowHandler handler) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(checkNetwork())
				{
					if(isWifi())
					{
						Log.i("FlowEngine", "Network WiFi");
						handler.sendMessage(
								handler.obtainMessage(FlowEngine.Stage.CHECK_NETWORK_WIFI_RSP.ordinal()));	
					}
					else
					{
						// Any online state that isWifiAvailable rejects is reported as mobile.
						Log.i("FlowEngine", "Network Mobile");
						handler.sendMessage(
								handler.obtainMessage(FlowEngine.Stage.CHECK_NETWORK_MOBILE_RSP.ordinal()));
					}
				}
				else
				{
					Log.i("FlowEngine", "Network NoConnection");
					handler.sendMessage(
							handler.obtainMessage(FlowEngine.Stage.CHECK_NETWORK_NO_CONNECT_RSP.ordinal()));
				}
			}
		}).start();
	}

	boolean checkNetwork()
	{
		return CommonFun.isOnline(mDelegate.getContext());
	}
	
	boolean isWifi()
	{
		return CommonFun.isWifiAvailable(mDelegate.getContext());
	}

	@Override
	public String stageTag() {
		return "CheckNetwork";
	}
}
