package com.drarano.framework.misc.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

public class Func {
	
	public static void HideSwKeyBoard(Activity act) {
		
		try {
			InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			
		}
		
	}
	
	
	public static String getStringFromAsset(String fileName, Context context){     
	    String result = "";
	    
	    try{     
	        InputStream in = context.getAssets().open(fileName);     
	        ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);     
	        int i = -1;
	        
	        while((i = in.read()) != -1){     
	            bout.write(i);     
	        }     
	        result = bout.toString();
	        in.close();  
	        
	        return result;
	    }catch(IOException e){     
	        e.printStackTrace();     
	        return result;     
	    }     
	}    
	
	public static String formatMacAddress(String mac){
		if(mac!= null) {
			mac = mac.replaceAll(":", "").toUpperCase();
		}
		return mac;
	}
	
	public static boolean isInstallPackage(Context context, String packageName){  
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);  
        for(int i = 0; i < pinfo.size(); i++){  
            String pn = pinfo.get(i).packageName;  
            if(pn.equals(packageName)){ 
                return true;  
            }  
        } 
        
        return false;  
    } 

	public static File getMyphotoFilePath(Context context, String dir, String ssid){
		String str = null;
		File file = null;

		if (context != null) {
			
			str = context.getFilesDir().getPath() + "/" + dir + "/";
			file = new File(str);
			if(!(file.exists() && !file.isFile()))
			{
				boolean ret = file.mkdir();
				if (ret == false) {
					return null;
				}
			}

			str = context.getFilesDir().getPath() + "/" + dir + "/" + "IMG_"+ ssid.replace(":", "").toUpperCase() + ".png";
			file = new File(str);
		}

		return file;
	}
	
	public static String getColonMac(String ssid){
		String colonMac = ssid.replace(":", "");
		
		String mac = colonMac.substring(0, 2);

		for(int i = 2; i < colonMac.length(); i+=2){
			mac += ":" + colonMac.substring(i, i+2);
		}
		
		return mac;
	}
	
	public static String getHashWifiKey(String MAC)
	{
	
		String pass;
		String mac = getColonMac(MAC.toUpperCase());
		byte[] md5Data = null;
		
		
		try {
			MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
			algorithm.update((mac+"SALT_PLACEHOLDER").getBytes("UTF-8"));
			md5Data = algorithm.digest();
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
		char[] chars = new char[md5Data.length * 2];
		for (int i = 0; i < md5Data.length; i++) {
			int internal_i = md5Data[i] & 0xff;
			chars[i * 2] = HEX_CHARS[internal_i >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[internal_i & 0x0f];
		}
		
		
		for(int i = 0; i < (md5Data.length * 2); i++){
			String s = String.valueOf(chars[i]);
			try{
				chars[i] = Integer.toHexString(Integer.parseInt(s)+2).charAt(0);
			}catch(Exception e){
				chars[i] += 2;
			}
		}

		pass =  new String(chars).toLowerCase();
		pass = pass.substring(pass.length() - 8);
		
		return pass;
	}
	
	public static long  getAvailableSpaceInMB(){   
		final long SIZE_MB = 1024*1024;   
		long availableSpare = -1L;   
		
		StatFs  stat = new StatFs(Environment.getExternalStorageDirectory().getPath());   

		availableSpare = ((long)stat.getAvailableBlocks()*(long)stat.getBlockSize()) / SIZE_MB;   

		return availableSpare;   
	}
	
	public static long  getAvailableSpaceInGB(){   
		final long SIZE_GB = 1024*1024*1024;   
		long availableSpare = -1L;   
		StatFs  stat = new StatFs(Environment.getExternalStorageDirectory().getPath());   

		availableSpare = (long)stat.getAvailableBlocks()*(long)stat.getBlockSize() / SIZE_GB;   

		return availableSpare;   
	}
	
	public static void restartApp(Activity act){
		
		Intent mStartActivity = new Intent();
		final String packageName = act.getPackageName();
		
		mStartActivity = act.getPackageManager().getLaunchIntentForPackage(packageName);
		mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		act.startActivity(mStartActivity);
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}
}
