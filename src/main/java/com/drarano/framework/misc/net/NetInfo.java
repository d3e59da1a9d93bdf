package com.drarano.framework.misc.net;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class NetInfo{
	 private static WifiManager wifiManager ;
	 
	 Context mContext = null;

	    
		public NetInfo(Context contex) {
			mContext = contex;
		}

	    public static boolean isWifiAvailable(Context context) 
	    {  
	        wifiManager =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	        boolean b = wifiManager.isWifiEnabled();
	        
	         
	        if (b == false) 
	            return false;

	        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
	        if (wifiinfo != null){
	            if (wifiinfo.getIpAddress() == 0)
	                return false;
	            else
	                return true;
	        }else{
	            return false;
	        }
	            
	    }
	 

	    public static boolean isNetConnected(Context ctx) {
	    	ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    	NetworkInfo info = cm.getActiveNetworkInfo(); 
	    	if (info != null && info.isConnectedOrConnecting()) {
	    		return true;
	    	}
	    	return false;
	    }

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}


	public static boolean isAirplaneModeOn(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		return Settings.System.getInt(cr,
				Settings.System.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
	}

	public static String getLocalMacAddress(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	public final static int    SECURITY_NONE         = 0;
	public final static int    SECURITY_WEP          = 1;
	public final static int    SECURITY_EAP          = 2;
	public final static int    SECURITY_PSK          = 3;

	public static WifiConfiguration getOpenWifiConfiguration(String SSID) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return config;
	}

	public static WifiConfiguration getWepWifiConfiguration(String SSID,
			String pwd) {
		WifiConfiguration config = new WifiConfiguration();
		// 5 or 13 characters: ASCII key, passed quoted
		boolean asciiKey = (pwd.length() == 5) || (pwd.length() == 13);
		boolean wep40Key = (pwd.length() == 5) || (pwd.length() == 10);
		config.SSID = "\"" + SSID + "\"";
		if (asciiKey) {
			config.wepKeys[0] = "\"" + pwd + "\"";
		} else {
			config.wepKeys[0] = pwd;
		}
		config.wepTxKeyIndex = 0;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		if (wep40Key) {
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		} else {
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		}
		return config;
	}

	public static WifiConfiguration getWpapskWifiConfiguration(String SSID,
			String pwd) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";
		config.preSharedKey = "\"" + pwd + "\"";
		return config;
	}

	public static boolean connectWiFi(WifiManager wifiManager,
			WifiConfiguration config) {
		if (!wifiManager.disconnect()) {
			return false;
		}
		int netId = -1;
		List<WifiConfiguration> configList = wifiManager
				.getConfiguredNetworks();
		for (int i = 0; i < configList.size(); i++) {
			WifiConfiguration cfg = configList.get(i);
			if (config.SSID.equals(cfg.SSID)) {
				netId = cfg.networkId;
				config.networkId = cfg.networkId;
				break;
			}
		}
		if (netId != -1) {
			wifiManager.updateNetwork(config);
		} else {
			netId = wifiManager.addNetwork(config);
		}
		if (!wifiManager.enableNetwork(netId, true)) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= 22){
		}else{
		    if (!wifiManager.reconnect()) {
                return false;
            }
		}
		return true;
	}
	
	public static boolean isAnyWiFiConnect(WifiManager wiFiManager)
	{

		WifiInfo info = wiFiManager.getConnectionInfo();
		int networkId = info.getNetworkId();
		int linkSpeed = info.getLinkSpeed();

		if(info!=null && networkId!=-1 && linkSpeed!=-1)
			return true;
		else
			return false;
	}
	
	public static String getCurrentSSID(Context context)
	{
		String ssid="";
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		if(info == null){
			return ssid;
		}
		
		ssid = info.getSSID();
		
		ssid  = ssid==null ? "" : ssid;
		
		
		if((ssid.startsWith("\""))&&(ssid.endsWith("\""))&&(ssid.length()>2))
		{
			ssid = ssid.substring(1,ssid.length()-1);
		}
		return ssid;
	}
	
	public static int getCurrentSecurity(Context context) {
		int result = 0;
		
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		
		if (info != null) {
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			
			for (WifiConfiguration config : configuredNetworks) {
				if (config.status == WifiConfiguration.Status.CURRENT) {
					if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
						result = SECURITY_PSK;
					} else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
						result = SECURITY_EAP;
					} else {
						result = (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
					}
					break;
				}
			}
		}
		
		return result;
	}
}
