/*
 * Sends one HTTP request built from the values an HttpAdapter supplies and wraps the outcome in an
 * HttpConnResponse tagged with the session id given at construction. execute runs on the caller's
 * thread, while executeAsync, which needs a listener, runs it on a new thread that terminate can
 * interrupt. Pairs added with addParam become a query string on the URL and, when the adapter
 * enables output, are also written as the request body. Exceptions raised while making the request
 * are turned into response text, and any listener receives the response from the finally block.
 */
package com.drarano.srd1.lib.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpConn {
	
	public enum ConnType{
		GET,
		POST
	};
	public interface HttpListener{
		public void msg(HttpConnResponse response);
	};
	public interface HttpAdapter{
		public String ipForConnection();
		public String portForConnection();
        public String idForConnection();
        public String passwordForConnection();
        public String symbolForConnection();
        public String commandForConnection();
        public String getCookie();
        public String getContentType();
        public int timeOutForConnection();
        public int timeOutForRead();
        public boolean doOutput();
        public boolean useCaches();
        public boolean isMultiPart();
        public ConnType getConnType();
	}
	int mId;
	HttpAdapter mAdapter;
	HttpListener mMsg;
	Thread mThread;
	boolean mIsTerminated = false;
	protected List<NameValuePair> mParams = new ArrayList<NameValuePair>();
	HttpURLConnection mHttpConn;
	HttpClient mHttpClient;
	
	public HttpConn(int id, HttpAdapter adapter){
		mId = id;
		mAdapter = adapter;
	}
	
	public HttpConn(int id, HttpAdapter adapter, HttpListener msg){
		mId = id;
		mAdapter = adapter;
		mMsg = msg;
	}

	public void addParam(String key, String value){
		BasicNameValuePair pair = new BasicNameValuePair(key, value);
		mParams.add(pair);
	}

	/**
	 * Throws unless a listener was given. When the async thread is still running, it sets the
	 * termination flag and interrupts the thread.
	 */
	public void terminate() throws Exception{
		if (null == mMsg)
			throw new Exception("HttpListener must be create");
		
		if (mThread.isAlive()){
			mIsTerminated = true;
			mThread.interrupt();
		}
	}
	
	public void executeAsync() throws Exception{
		if (null == mMsg)
			throw new Exception("HttpListener must be create");
		mThread = new Thread(new Runnable(){
			@Override
			public void run() {
				execute();
			}});
		mThread.start();
	}

	/**
	 * The path is "/symbol/cmd", or "/symbol" when cmd is null or empty, followed by "?" and the
	 * params. For example, symbol "api", cmd "status" and params a=1, b=2 give
	 * "/api/status?a=1&b=2". A null port falls back to "80".
	 */
	public HttpConnResponse execute(){
		HttpConnResponse RetVal = new HttpConnResponse();
		Log.i("http", "http execute start");
		RetVal.setSessionID(mId);
		String ip = mAdapter.ipForConnection();
		String port = mAdapter.portForConnection();
		if (null == port)
			port = "80";
		boolean doOutput = mAdapter.doOutput();
		String id = mAdapter.idForConnection();
		String passwd = mAdapter.passwordForConnection();
		String symbol = mAdapter.symbolForConnection();
		String cmd = mAdapter.commandForConnection();
		String cookie = mAdapter.getCookie();
		String contentType = mAdapter.getContentType();
		String command = "";
		if (null != cmd && cmd.length() > 0)
			command = "/" + symbol + "/" + cmd;
		else
			command = "/" + symbol;
		
		String userDate = id + ":" + passwd;
		
		String params = "";
		for (NameValuePair pair : mParams){
			if (!params.isEmpty())
				params += "&";
			params += pair.getName() +"=" +pair.getValue();
		}
		
		if (!params.isEmpty())
			command += "?" + params;
		
		String body = null;
		BufferedInputStream in = null;
		BufferedOutputStream os = null;
		ByteArrayOutputStream boa = null;
		try {
			// A non-numeric port makes parseInt throw, and the general catch turns that into the
			// response text.
			URL url = new URL("http",ip,Integer.parseInt(port),command);
			mHttpConn = (HttpURLConnection)url.openConnection();
			mHttpConn.setDoInput(true);
			mHttpConn.setDoOutput(doOutput);		
			mHttpConn.setUseCaches(mAdapter.useCaches());
			if (null != contentType)
				mHttpConn.setRequestProperty("Content-Type", contentType);

			if (null != cookie)
				mHttpConn.setRequestProperty("Cookie", cookie);
			if (mAdapter.getConnType() == ConnType.POST)
				mHttpConn.setRequestMethod("POST");
			else
				mHttpConn.setRequestMethod("GET");
				
			if (doOutput){
				// Content-Length is the length of the params in bytes of the default charset, the
				// same bytes written after connect.
				mHttpConn.setRequestProperty("Content-Length", Long.toString(params.getBytes().length));
			}
			
			mHttpConn.setConnectTimeout(mAdapter.timeOutForConnection());
			mHttpConn.setReadTimeout(mAdapter.timeOutForRead());
			mHttpConn.connect();
			
			if (doOutput){
				os = new BufferedOutputStream(mHttpConn.getOutputStream());
				os.write(params.getBytes());
				os.flush();
			}
			in = new  BufferedInputStream(mHttpConn.getInputStream());
				
			// The body is read in chunks of up to 512 KiB into a growing buffer and decoded as
			// UTF-8 only after the stream ends.
			byte[] buf=new byte[1024*512];		
 				
			int len=0;
			boa = new ByteArrayOutputStream();  
					      
			while((len=in.read(buf))!=-1){  
				boa.write(buf, 0, len);  
            }   
			
			body = new String(boa.toByteArray(), "utf-8");
			// The status code is set only on this success path. A timeout yields the text
			// "timeout", and other exceptions give their message, or toString when the message is
			// null.
			RetVal.setStatusCode(mHttpConn.getResponseCode());
			RetVal.setResponseData(body);

		}catch(SocketTimeoutException te){
			RetVal.setResponseData("timeout");
		}catch (Exception e) {
			Log.i("http", "http execute end - catch");
			RetVal.setResponseData(null != e.getMessage() ? e.getMessage() : e.toString());
		}finally{
			Log.i("http", "http execute end - finally");
			try {
				if (null != in){
					in.close();
				}
				if (null != os){
					os.close();
				}
				if (null != boa)
					boa.close();
				if (null != mHttpConn)
					mHttpConn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The listener is notified even when an unexpected error is rethrown
			if (null != mMsg)
				mMsg.msg(RetVal);
		}
		
		return RetVal;
	}
}
