/*
 * Carries one device's connection settings (address, HTTP and HTTPS ports, account, password,
 * connection type, timeout and an Android Context) and turns them into a base URL. getHttpURL asks
 * checkisHttp which scheme to use, passing its own boolean argument along. copyData moves every
 * field from one instance to another.
 */
package com.drarano.framework.protocol.common;

import android.content.Context;

public class BaseExInfo {
	public enum CONN_TYPE{
		ONLY_HTTP,
		ONLY_HTTPS,
		BOTH_HTTP_FISRT,
		BOTH_HTTPS_FISRT,
		MEDIA_HTTPS
	}
	public String  mIP = "127.0.0.1";
	protected String getIP(){return mIP;}
	public int    mHttpPort = 80;
	protected int getHttpPort(){return mHttpPort;}
	public int mHttpsPort = 443;
	protected int getHttpsPort(){return mHttpsPort;}
	public CONN_TYPE mConnType = CONN_TYPE.ONLY_HTTPS;
	public String mAccount = "admin";
	public String mPassword = "";
	public String mApiHost = "";
	public String mMydlinkId = "";
	public String mAccessToken  = "";
	public int mTimeout = 30*1000;

	public Context mContext = null;
	public String getHttpURL(boolean previous_conn) {
		String url = "";

		if(checkisHttp(previous_conn))
		{
			if(getHttpPort()!=0)
				url = "http://"+this.getIP()+":"+this.getHttpPort();
			else
				url = "http://"+this.getIP();

		}
		else
		{
			if(getHttpsPort()!=0)
				url = "https://"+this.getIP() + ":" +this.getHttpsPort();
			else
				url = "https://"+this.getIP();
		}
		return url;
	}
	/**
	 * ONLY_HTTP gives true and ONLY_HTTPS false, whatever the flag. The two BOTH types swap on the
	 * flag: as pre_conn goes from false to true, BOTH_HTTP_FISRT gives true then false, and
	 * BOTH_HTTPS_FISRT gives false then true. MEDIA_HTTPS, and a null type, fall to the last
	 * branch and give true.
	 */
	public boolean checkisHttp(boolean pre_conn){
		if(mConnType==CONN_TYPE.ONLY_HTTP
				||mConnType==CONN_TYPE.ONLY_HTTPS)
		{
			return (mConnType==CONN_TYPE.ONLY_HTTP);
		}
		boolean ret = false;
		if(mConnType==CONN_TYPE.BOTH_HTTP_FISRT &&(!pre_conn))
		{
			ret = true;
		}
		else if(mConnType==CONN_TYPE.BOTH_HTTP_FISRT &&(pre_conn))
		{
			ret = false;
		}
		else if(mConnType==CONN_TYPE.BOTH_HTTPS_FISRT &&(!pre_conn))
		{
			ret = false;
		}
		else if(mConnType==CONN_TYPE.BOTH_HTTPS_FISRT &&(pre_conn))
		{
			ret = true;
		}
		else
		{
			ret = true;
		}
		return ret;
	}
	/**
	 * Copies references for the strings and the Context, so both objects then share one Context. A
	 * null on either side makes the call a silent no-op.
	 */
	public static void copyData(BaseExInfo dst,BaseExInfo src)
	{
		if(dst==null||src==null)
			return;
		dst.mIP = src.mIP;
		dst.mHttpPort = src.mHttpPort;
		dst.mHttpsPort = src.mHttpsPort;
		dst.mAccount = src.mAccount;
		dst.mPassword = src.mPassword;
		dst.mConnType = src.mConnType;
		dst.mApiHost = src.mApiHost;
		dst.mMydlinkId = src.mMydlinkId;
		dst.mAccessToken = src.mAccessToken;
		dst.mTimeout = src.mTimeout;
		dst.mContext = src.mContext;
	}
}
