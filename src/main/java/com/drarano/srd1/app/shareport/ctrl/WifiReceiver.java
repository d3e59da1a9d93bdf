/*
 * Broadcast receiver for connectivity and Wi-Fi state changes. On a connectivity change it sends
 * the WifiStateDelegate "no network" when there is no active network or it is not available. A
 * Wi-Fi state change only logs the state and builds an SSID message that is not passed on. The
 * no-argument constructor leaves the delegate null, so that instance never reports to a delegate.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.drarano.srd1.app.shareport.R;

public class WifiReceiver extends BroadcastReceiver {

	WifiStateDelegate mDelegate;

	public WifiReceiver() {
		
	}

	public WifiReceiver(WifiStateDelegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMan.getActiveNetworkInfo();
			// An available network needs no report; only the missing-network case reaches the
			// delegate.
			if (netInfo != null && netInfo.isAvailable()) {
				netInfo.getTypeName();
			} else {
				Log.i("tag", "no network");
				if (mDelegate != null)
					mDelegate.wifiStateChanged("no network");
			}
		} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) { //wifi 网络状态发生变化
			WifiManager wifiManager  =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// States other than the four listed, such as unknown, are not logged.
			switch(wifiManager.getWifiState())
			{

				case WifiManager.WIFI_STATE_DISABLING:
					Log.i("tag", "WIFI_STATE_DISABLING");
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					Log.i("tag", "WIFI_STATE_DISABLED");
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					Log.i("tag", "WIFI_STATE_ENABLING");
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					Log.i("tag", "WIFI_STATE_ENABLED");
					break;
			}
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// The message joins the SSID and a localized string but is not used after this line.
			String str = wifiInfo.getSSID() + " " +context.getResources().getString(R.string.wifiChange);

		}
	}

}
