/*
 * Static helpers for the DCP classes. They convert MAC addresses between text and the 6-byte frame
 * fields, copy a parsed message's fields into a DCPDevice, and produce an MD5 hex digest. They
 * also Base64-encode chosen command fields and look up the local Wi-Fi MAC or first IPv4 address.
 */
package com.drarano.framework.protocol.dcp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.drarano.framework.protocol.common.Base64;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

public class DCPTool {
	/**
	 * Masking with 0xff turns a signed byte into 0–255, so (byte)0xF0 gives "f0". Values below 16
	 * get a leading zero, so 10 gives "0a". Arrays not of length 6 return null.
	 */
	public static String MACBytes2String(byte[] mac){
		
		if(mac.length==6){	
			
			int tmp = 0;
			int index = 0;
			String t = "";

			tmp = mac[index] & 0xff;
			if(tmp>15)
				t += Integer.toHexString(tmp);
			else
				t += "0" + Integer.toHexString(tmp);
			for(index=1;index<mac.length;index++){
				tmp = mac[index] & 0xff;
				if(tmp>15)
					t += ":" + Integer.toHexString(tmp);
				else
					t += ":0" + Integer.toHexString(tmp);
			}
			return t.toLowerCase();
		}else
			return null;
	}
	
	/**
	 * Exactly six colon-separated tokens are required, otherwise it returns null. Each token is
	 * parsed as hex, and only its low byte is kept, so "1ff" gives 0xFF.
	 */
	public static byte[] MACString2Bytes(String mac){
		
		byte[] mac_bytes = new byte[6];
		int index = 0;
		StringTokenizer st = new StringTokenizer(mac,":");
		if(st.countTokens()==6){
			while (st.hasMoreTokens()){
				mac_bytes[index++] = (byte) Integer.valueOf(st.nextToken(),16).intValue();
			}
			return mac_bytes;
		}else{
			return null;
		}
	}
	
	/**
	 * Missing or empty fields are skipped, and P defaults to "1.0". A non-numeric W falls back to
	 * connection mode 0, but a non-numeric G or C throws out of the method. G sets registered only
	 * when it equals 1. A whitespace-only M is ignored. N is Base64-decoded into the device name,
	 * and F and H are stored untrimmed.
	 */
	public static DCPDevice tranMsgToDevice(DCPMessage message){

		HashMap<String,String> params = message.getParams();
		DCPDevice device = new DCPDevice();

		if(params.get("D")!=null && !"".equals(params.get("D")))
			device.setModelName(params.get("D").trim());
		try
		{
			if(params.get("W")!=null && !"".equals(params.get("W")))
				device.setConnectionMode(Integer.parseInt(params.get("W").trim()));
		}catch(Exception e)
		{
			device.setConnectionMode(0);
			e.printStackTrace();
		}
		if(params.get("V")!=null && !"".equals(params.get("V")))
			device.setAgentVersion(params.get("V").trim());
		if(params.get("G")!=null && !"".equals(params.get("G")))
		{
			if(Integer.parseInt(params.get("G").trim()) == 1)
				device.setRegistered(true);
			else
				device.setRegistered(false);
		}
		if(params.get("C")!=null && !"".equals(params.get("C")))
			device.setNetworkMode(Integer.parseInt(params.get("C").trim()));
		if(params.get("P")!=null && !"".equals(params.get("P")))
			device.setDcpVersion(params.get("P").trim());
		else
			device.setDcpVersion("1.0");
		if(params.get("M")!=null && !TextUtils.isEmpty(params.get("M").trim()))
			device.setMac(params.get("M").trim());
		if(params.get("I")!=null && !"".equals(params.get("I")))
			device.setIp(params.get("I").trim());
		if(params.get("N")!=null && !"".equals(params.get("N")))
			device.setDeviceName(new String(Base64.decode(params.get("N"))));
		if(params.get("F")!=null && !"".equals(params.get("F")))
			device.setFirmware(params.get("F"));
		if(params.get("H")!=null && !"".equals(params.get("H")))
			device.setHwVersion(params.get("H"));
		
		return device;
	}
	
	/**
	 * Returns "" for null input or any failure. Each digest byte is shifted into 0–255 and written
	 * as two hex digits, so -1 gives "ff" and 5 gives "05", for 32 characters in total.
	 */
	public static String md5(String pwd){  
		
		if(pwd== null)
			return "";
		
		String md5ReVal=null;  
		MessageDigest md = null;  
		try {  
			md = MessageDigest.getInstance("MD5");  
			md.update(pwd.getBytes());  
			byte [] res = md.digest();  
			int i;  
			StringBuffer buf = new StringBuffer();  
			for(int offset = 0; offset<res.length; offset++){  
				i = res[offset];  
				if(i<0) i+= 256;  
				if(i<16) buf.append("0");  
				buf.append(Integer.toHexString(i));  
			}  
			md5ReVal = buf.toString();  
		} catch (Exception e) {  
			e.printStackTrace();  
			md5ReVal = "";
		}  
		return md5ReVal;  
	}
	
	/**
	 * Base64-encodes only the values of the P, 7, 8, 11 and 18 fields and rejoins all fields with
	 * ';'. String.split drops trailing empty parts, so "3;P=a;" rejoins without the final ';'.
	 */
	public static String encodeCmd(String cmd) {
		String result = "";
		String[] strs = cmd.split(";");
		for (int i = 0; i < strs.length; i++) {
			if (strs[i].startsWith("P=")) {
				strs[i] = "P=" + Base64.encode(strs[i].substring(2,
						strs[i].length()));
			}
			if (strs[i].startsWith("7=")) {
				strs[i] = "7=" + Base64.encode(strs[i].substring(2,
						strs[i].length()));
			}
			if (strs[i].startsWith("8=")) {
				strs[i] = "8=" + Base64.encode(strs[i].substring(2,
						strs[i].length()));
			}
			if (strs[i].startsWith("11=")) {
				strs[i] = "11=" + Base64.encode(strs[i].substring(3,
						strs[i].length()));
			}
			if (strs[i].startsWith("18=")) {
				strs[i] = "18=" + Base64.encode(strs[i].substring(3,
						strs[i].length()));
			}
		}

		for (int i = 0; i < strs.length; i++) {
			if (i == 0) {
				result = strs[i];
			} else {
				result += ";" + strs[i];
			}
		}
		return result;
	}
	
	/**
	 * Reads the MAC address from the current Wi-Fi connection info of the context's WifiManager.
	 */
	public static String getMacAddress(Context context){
		
		String macAddress="";
		
		WifiManager wm =(WifiManager )context.getSystemService(Context.WIFI_SERVICE); 
		macAddress=wm.getConnectionInfo().getMacAddress();
		
		return macAddress;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in enumeration order. It returns "" if there is
	 * none or if any exception occurs.
	 */
	public static String getPsdnIp(){
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}
