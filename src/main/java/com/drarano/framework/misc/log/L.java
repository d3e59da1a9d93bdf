package com.drarano.framework.misc.log;

import android.util.Log;

public class L {
	
	static private String TAG = "SRD1"; 
	static private L instance = null;
	
	static public String KEY_TAG 	= "srd1log";
	static public String KEY_D		= "key_d";
	static public String KEY_V		= "key_v";
	static public String KEY_I		= "key_i";
	static public String KEY_E		= "key_e";
	
	
	static private final int SHOW_I = 0x01 << 0;
	static private final int SHOW_V = 0x01 << 1;
	static private final int SHOW_D = 0x01 << 2;
	static private final int SHOW_E = 0x01 << 3;
	
	
	private L(){
		
		String debuggging_tag = System.getProperty(KEY_TAG, TAG);
		
		if(debuggging_tag != null){
			TAG = debuggging_tag;
		}
		
	}
	
	
	static public boolean needShow(int showFrom){
		if(instance == null){
			instance = new L();
		}
		
		String ret = "0";
		switch(showFrom){
		case SHOW_I:
			ret = System.getProperty(KEY_I, "0");
			break;
		case SHOW_V:
			ret = System.getProperty(KEY_V, "0");
			break;
		case SHOW_D:
			ret = System.getProperty(KEY_D, "0");
			break;
		case SHOW_E:
			ret = System.getProperty(KEY_E, "0");
			break;
		}
		
		return ret.equals("1")? true : false;
	}
	
	
	static public void i(String cls, String mth, String msg){
		if(!needShow(SHOW_I)){
			return;
		}
		
		Log.i(TAG, instance.getS(cls, mth, msg));
	}
	
	
	static public void v(String cls, String mth, String msg){
		if(!needShow(SHOW_V)){
			return;
		}
		
		Log.v(TAG, instance.getS(cls, mth, msg));
	}
	

	static public void d(String cls, String mth, String msg){
		if(!needShow(SHOW_D)){
			return;
		}
		
		Log.d(TAG, instance.getS(cls, mth, msg));
	}
	

	static public void e(String cls, String mth, String msg){
		if(!needShow(SHOW_E)){
			return;
		}
		
		StackTraceElement[] stes = new Throwable().getStackTrace(); 
		StackTraceElement st = stes[1]; 
		
		Log.e(TAG, instance.getS(cls, mth, msg, st.getLineNumber()));
	}
	

	private String getS(String cls, String mth, String msg){
		String ret = "";
		if(cls == null || mth == null){
			return ret;
		}
		else{
			if(msg == null){
				ret = cls + "::" + mth + ":";
			}
			else{
				ret = cls + "::" + mth + ":" + msg;
			}
		}
		
		return ret;
	}
	

	private String getS(String cls, String mth, String msg, int line){
		String ret = "";
		if(cls == null || mth == null){
			return ret;
		}
		else{
			if(msg == null){
				ret = cls + "::" + mth + ":(" + line + ")";
			}
			else{
				ret = cls + "::" + mth + ":(" + line + ")" + msg;
			}
		}
		
		return ret;
	}
	
}
