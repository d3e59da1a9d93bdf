/*
 * Shared base for camera CGI controllers. It builds request URLs for the stream port, turns raw
 * replies into lists of text lines, uploads a file in a POST body, and sends raw GET requests over
 * a socket. Subclasses call setCameraType and setStreamPort first: the camera type decides whether
 * ConfigReboot emits a query fragment, and the stream port goes into every stream URL. Requests go
 * through sendCommand, getClient and genCommandString from the base connection class.
 * performHttpActionBySocket instead writes its own request line and Host, Connection and Basic
 * Authorization headers, using the device account and password.
 */
package com.drarano.framework.protocol.cgi.camera;

import android.util.Base64;

import com.drarano.framework.protocol.common.BaseHttpURLConnEx;
import com.drarano.framework.protocol.common.MySSLSocketFactory;
import com.drarano.framework.protocol.entity.CameraType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

public class CameraBaseController extends BaseHttpURLConnEx {

	/**
	 * Port placed after the IP in every stream URL; it is 0 until setStreamPort is called.
	 */
	protected int mStreamPort;
	/**
	 * Defaults to ALPHA, so ConfigReboot emits its fragment unless another type is set.
	 */
	protected CameraType mCameraType = CameraType.ALPHA;
	public void setStreamPort(int nStreamPort){
		mStreamPort = nStreamPort;
	}

	public void setCameraType(CameraType cameraType) {
		mCameraType = cameraType;
	}

	/**
	 * Returns a query fragment to append to a command. For ALPHA or DCS940L with a non-empty map
	 * it uses the ConfigReboot entry's toString, or "no" when that key is absent; for example
	 * {ConfigReboot=yes} gives "&ConfigReboot=yes". Any other camera type, a null map or an empty
	 * map gives an empty string, so nothing is appended.
	 */
	protected String ConfigReboot(Map<String, Object> setParams) {
		String sVal = "";
		if (mCameraType == CameraType.ALPHA || mCameraType == CameraType.DCS940L) {
			if (setParams != null && setParams.size() > 0) {
				Object key = setParams.get("ConfigReboot");
				if (key != null) {
					sVal = "&ConfigReboot=" + key.toString();
				} else {
					sVal = "&ConfigReboot=no";
				}
			}
		}
		return sVal;
	}

	/**
	 * Returns everything after the first '=', so "TimeZoneIndex=21" gives "21" and "a=b=c" gives
	 * "b=c". Returns null for null, blank text or text with no '='.
	 */
	protected String parseValue(String sVal) {
		if (sVal != null && !sVal.trim().equals("") && sVal.contains("=")) {
			return sVal.substring(sVal.indexOf("=") + 1);
		}
		return null;
	}
	
    /**
     * Sends the file at path as the body of a POST to the command URL, preceded by a
     * Content-Disposition line carrying fileName, and returns whatever getResponseData reads back.
     * Any ProtocolException or IOException, including a missing file, is printed and null is
     * returned.
     */
    protected Object performHttpPostFile(String command,String path,String fileName){
    	try {
    		String end = "\r\n";
    		String twoHyphens = "--";
    		String boundary = "*****";
			HttpURLConnection urlConnection = getClient(genCommandString(command));
			 urlConnection.setRequestMethod("POST");
			    urlConnection.setDoInput(true);
			    urlConnection.setDoOutput(true);
			    urlConnection.setRequestProperty("Connection", "Keep-Alive");
			    urlConnection.setRequestProperty("Cache-Control", "no-cache");
			    urlConnection.setRequestProperty("Content-Type", "binary/octet-stream");
			    DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
			    
			    dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
			        		+"filename=\""+fileName+"\""+end);
			    dos.writeBytes(end);
			    	FileInputStream fileInputStream = new FileInputStream(path);
			    	
			    	// Chunk size is the bytes still available, capped at 1024. When none remain,
			    	// bufferSize becomes 0, read returns 0 or -1, and the loop ends.
			    	int bytesAvailable = fileInputStream.available();

				    	int maxBufferSize = 1024;
				    	int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				    	
				    	byte[] buffer = new byte[bufferSize];
				    	
				    	// read file and write it into form...
				    	int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				    	
				    	while (bytesRead > 0)
				    	{	
			      dos.write(buffer, 0, bufferSize);
			      bytesAvailable = fileInputStream.available();
			      bufferSize = Math.min(bytesAvailable, maxBufferSize);
			      bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			    	}
				    	
			    dos.writeBytes(end);
			    dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			    
			    fileInputStream.close();
			    // Flush before getResponseData so the whole body is sent before the reply is read.
			    dos.flush();
			    return  getResponseData(urlConnection);
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return null;
    }

	protected String genStreamCommandString(String action) {
		String ret = "http://" + getConnectionIP() + ":" + mStreamPort;
		return ret+action;
	}
	
	protected String genPlayerStreamCommandString(String action){
		String account = getDeviceAccount();
		String password = getDevicePassword();
		String ret = "http://"+ getDeviceAccount()+":"+getDevicePassword()+"@" + getConnectionIP() + ":" + mStreamPort;
		return ret+action;
	}

	/**
	 * HTTPS form of genStreamCommandString on the same stream port.
	 */
	protected String genStreamCommandHttpsString(String action) {
		String ret = "https://" + getConnectionIP() + ":" + mStreamPort;
		return ret+action;
	}
	
	/**
	 * HTTPS form of genPlayerStreamCommandString, with the same user-info prefix.
	 */
	protected String genPlayerStreamCommandHttpsString(String action){
		String account = getDeviceAccount();
		String password = getDevicePassword();
		String ret = "https://"+ getDeviceAccount()+":"+getDevicePassword()+"@" + getConnectionIP() + ":" + mStreamPort;
		return ret+action;
	}
	
	/**
	 * Returns the larger of the caller's value and mBaseExInfo.mTimeout. For example, 40000 with a
	 * stored 20000 gives 40000, while a stored 60000 gives 60000.
	 */
	protected int getDefaultTimeout(int nTimeoutMS){
		int nUT = nTimeoutMS;
		if(mBaseExInfo.mTimeout > nTimeoutMS){
			nUT = mBaseExInfo.mTimeout;
		}
		return nUT;
	}
	
    /**
     * Applies len through setReadLen before running the GET through performHttpAction.
     */
    protected List<String> performActionBySize(String command,int len){
    	this.setReadLen(len);
    	return performHttpAction(command);
    }

	/**
	 * Sends a GET and normalizes the reply to a list of lines: a List is returned as is, and a
	 * String or byte[] is split on CRLF, with bytes decoded in the platform default charset.
	 * Returns null when the reply is null or of another type, or when sendCommand throws, which is
	 * only logged.
	 */
	protected List<String> performHttpAction(String command) {
		List<String> list = null;
		try {
			Object result = sendCommand(command, null, null, METHOD_GET);
			if (result != null && List.class.isInstance(result)) {
				list = (List<String>) result;
			} else if (result != null && String.class.isInstance(result)) {
				list = new ArrayList<String>();
				String sVal = (String) result;
				// A reply without CRLF becomes a one-element list. split drops trailing empty
				// strings, so "a\r\nb\r\n" gives [a, b].
				if (!sVal.contains("\r\n")) {
					list.add(sVal);
				} else {
					String[] str = sVal.split("\r\n");
					for (int i = 0; i < str.length; i++) {
						list.add(str[i]);
					}
				}
			}

			else if (result != null && byte[].class.isInstance(result)) {
				list = new ArrayList<String>();
				String sVal = new String((byte[]) result);
				if (!sVal.contains("\r\n")) {
					list.add(sVal);
				} else {
					String[] str = sVal.split("\r\n");
					for (int i = 0; i < str.length; i++) {
						list.add(str[i]);
					}
				}
			}
		} catch (Exception e) {
			LogError("performHttpAction", e);
		}
		return list;
	}

	/**
	 * Returns the reply only when sendCommand already produced a HashMap; any other type, null or
	 * an exception gives null.
	 */
	protected HashMap<String, String> performHttpActionForGetSDFullAction(String command) {
		HashMap<String, String> map = null;
		try {
			Object result = sendCommand(command, null, null, METHOD_GET);
			if (result != null && HashMap.class.isInstance(result)) {
				map = (HashMap<String, String>) result;
			}
		} catch (Exception e) {
			LogError("performHttpActionForGetSDFullAction", e);
		}
		return map;
	}

	/**
	 * Parses lines of comma-separated key=value pairs into a map, removing double quotes from
	 * values, so 'a="1",b=2' gives {a=1, b=2}. Pairs with no '=' or more than one are skipped, a
	 * later duplicate key overwrites an earlier one, and a null or empty list gives null.
	 */
	private HashMap<String, String> converToMap(List<String> list) {
		HashMap<String, String> map = null;
		if (list != null && list.size() > 0) {
			map = new HashMap<String, String>();
			for (String str : list) {
				String[] sVal = str.split(",");
				if (sVal == null) {
					continue;
				}
				for (int i = 0; i < sVal.length; i++) {
					String[] params = (sVal[i]).split("=");
					if (params == null || params.length != 2) {
						continue;
					}
					map.put(params[0], params[1].replace("\"", ""));
				}
			}
		}
		return map;
	}
	
	/**
	 * Sends a raw HTTP/1.1 GET for action over a plain or TLS socket and returns every line read
	 * until the server closes, status line and headers included. The HTTPS port is chosen when the
	 * generated URL contains "https" anywhere, ignoring case; otherwise the HTTP port is used. On
	 * failure it logs and returns null if reading never started, or the lines received so far.
	 */
	protected List<String> performHttpActionBySocket(String action,int timeout){
		String sUrl = genCommandString(action);
		String sIP = getConnectionIP();
		Socket socket = null;
		BufferedWriter bw = null;
		BufferedReader br = null;
		List<String> list = null;
		int nPort;
		boolean bHttps = false;
		if(sUrl.toLowerCase().contains("https")){
			nPort = getHttpsPort();
			bHttps = true;
		}else{
			nPort = getHttpPort();
		}
		try {
			if(bHttps){
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				socket = new MySSLSocketFactory().createSSLSocketFactory(null, null, false).createSocket();
			}else{
				socket = new Socket();
			}
			// The same timeout bounds both the connect and each blocking read.
			socket.setSoTimeout(timeout);
			//监控超时若异常直接跳出
			socket.connect(new InetSocketAddress(sIP,nPort),timeout);
			
			// GBK is used for both the written request and the decoded reply.
			bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "GBK"));
			bw.write("GET " + new StringBuffer(action).toString() + " HTTP/1.1\r\n");

			bw.write("Host: " + sIP + ":" + nPort + "\r\n");
			bw.write("UserAgent: IE8.0\r\n");
			// Connection: close makes the server end the stream, and that end is what stops the
			// readLine loop.
			bw.write("Connection: close\r\n");
			this.addAuthorization(bw);
			// A blank line ends the headers; flush sends them before the reply is read.
			bw.write("\r\n");
			bw.flush();
			br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "GBK"));
			String line;
			list = new ArrayList<String>();
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
		} catch (Exception e) {
			LogError("performHttpActionBySocket", e);
			e.printStackTrace();
		}finally {
			// Close failures are only printed and do not change the returned list.
			try {
				if (bw != null) {
					bw.close();
				}
				if (br != null) {
					br.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Adds a Basic Authorization header built from base64 of "account:password". On an HttpGet it
	 * goes through the header API; on a BufferedWriter it is written as a raw CRLF-terminated
	 * line. Any other object, or null, is ignored, and exceptions are printed. With a writer, it
	 * must be called after the request line and before the blank line that ends the headers.
	 */
	private void addAuthorization(Object obj){
		if(obj == null){
			return;
		}
		try {
			String account = getDeviceAccount();
			String password = getDevicePassword();
			if(HttpGet.class.isInstance(obj)){
				HttpGet get =(HttpGet)obj;
				get.addHeader("Authorization", "Basic "+ Base64.encodeToString((account + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			}
			else if(BufferedWriter.class.isInstance(obj)){
				BufferedWriter bw = (BufferedWriter)obj;
				bw.write("Authorization: Basic "+ com.drarano.framework.protocol.common.Base64.encode(account + ":" + password) + "\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean alreadyTriedAuthenticating = false;
	int nNC = 0;
}
