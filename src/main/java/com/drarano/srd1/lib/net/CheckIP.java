/*
 * Static helpers for IP addresses: the device's local address from Wi-Fi or a mobile interface, a
 * public address read from a web page whose HTML wrapper is stripped, and a same-subnet test that
 * compares the first three dotted parts of an address with those of the local one.
 */
package com.drarano.srd1.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

public class CheckIP {
	/**
	 * Returns the first address, in interface enumeration order, that is neither loopback nor
	 * link-local. This may be an IPv6 address, and an empty string comes back when none is found.
	 */
	private static String getMobileIpAddress() throws SocketException {
        for (Enumeration<NetworkInterface> en = NetworkInterface
                .getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf
                    .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()
                        && !inetAddress.isLinkLocalAddress()) {
                    return inetAddress.getHostAddress().toString();
                }
            }
        }
        return "";
    }
	
    /**
     * Wi-Fi wins whenever its network is reported available, even if mobile is too, and the Wi-Fi
     * address arrives as an int that is formatted as dotted text. With neither network available,
     * or when the mobile lookup throws, the result is an empty string.
     */
    public static String getLocalIpAdr(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String IpAdr = "";     
        NetworkInfo networkinfo_wifi = null;
        networkinfo_wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);        
        NetworkInfo networkinfo_mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);     
        if (networkinfo_wifi != null && networkinfo_wifi.isAvailable()) {            
        	WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        	IpAdr = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        	Log.i("tag", "Wifi IP=" + IpAdr);
        } else if (networkinfo_mobile != null && networkinfo_mobile.isAvailable()) {
            try {
				IpAdr = getMobileIpAddress();
				Log.i("tag", "Mobile IP=" + IpAdr);
			} catch (SocketException e) {
				Log.i("tag", "ERROR Obtaining IP");
				e.printStackTrace();
			}
        } else{
        	Log.i("tag", "No Network Available");
        }
        
        return IpAdr;
    }   
    
    /**
     * One timeout value, in milliseconds, covers both connecting and reading. Only a 200 response
     * is read, one character at a time as UTF-8, and any other status leaves the result empty.
     * Only a malformed URL is caught here, so other I/O failures reach the caller.
     */
    public static String getRealIpAdr(String url,int iPContentTimeOut) throws Exception{  
        String StbIpAdr = "";    
        String result = ""; 
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        try {
			URL mUrl = new URL(url);
	        conn = (HttpURLConnection) mUrl.openConnection();
	        conn.setConnectTimeout(iPContentTimeOut);    
	        conn.setReadTimeout(iPContentTimeOut);        
	        if (conn.getResponseCode() == 200){     
	            in = new InputStreamReader(conn.getInputStream(), "utf-8");     	        
	            int ch=-1;
				while ((ch=in.read()) != -1){
	            	result+=(char)ch;
	            }
				
				in.close();
	        }
	        if (null != conn){
	        	conn.disconnect();
	        }	     
		} catch (MalformedURLException e) {
			result = "";
			if (null != in){
				in.close();
			}
			Log.i("tag", "HttpURLConnection getRealIpAdr exception");
			e.printStackTrace();
		}
        if (result != ""){       
            // Strip the HTML wrapper of the IP check page, leaving only the address
            result = result.replaceAll("(<html>|</html>)", "");
            result = result.replaceAll("(<head>|</head>)", "");
            result = result.replaceAll("(<title>|</title>)","");
            result = result.replaceAll("(<body>|</body>)", "");
            result = result.replaceAll("Current IP Check", "");
            result = result.replaceAll("Current IP Address: ", "");
            result = result.replaceAll(" ", "");
            result = result.replaceAll("(\r\n|\n)", "");
            StbIpAdr = result;   
        }           
        return StbIpAdr;    
    }
    
    public static boolean isLanIP(String cmpIpAdr, Context context) {
    	if (null == cmpIpAdr)
    		return false;
    	
    	String LocalIpAdr = getLocalIpAdr(context);
    	String JudgeIP = new String(cmpIpAdr);
    	String[] localIpArr = LocalIpAdr.split("\\.");
    	String[] cmpIPArr = JudgeIP.split("\\.");
    	
    	String LocalNetWork = "";
    	int i = 0;
    	for (String str : localIpArr){
    		if (i > 2)
    			break;
    		LocalNetWork += str;
    		i++;
    	}
    	
    	String RemoteNetWork = "";
    	i = 0;
    	for (String str : cmpIPArr){
    		if (i > 2)
    			break;
    		RemoteNetWork += str;
    		i++;
    	}
    	
    	if (LocalNetWork.equals(RemoteNetWork))
    		return true;
    	else
    		return false;
		
	}
}
