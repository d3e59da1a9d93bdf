/*
 * Sends one text request over a TCP socket and reads back a line-based response header. Both use
 * the same shape: a first line, then "Key: value" lines, then a blank line. connect opens the
 * socket, writes the request header plus an optional body, and marks the object connected. Only
 * after that can getResponseRawHeader and the getters built on it read from the socket. The parsed
 * header is cached in mRawHeaders, mStatusCode and mResponseHeaders until reset or close clears
 * the flags.
 */
package com.drarano.framework.protocol.nusp;

import android.util.Log;

import com.drarano.framework.misc.log.L;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NuspRequest {
	private String TAG = "NuspRequest";

	public final static String USERLOGIN = "USERLOGIN";
	public final static String SETUP = "SETUP";
	public final static String DESCRIBE = "DESCRIBE";
	public final static String GETPROFILES = "GETPROFILES";
	public final static String PLAY = "PLAY";
	public final static String TEARDOWN = "TEARDOWN";
	public final static String PTZCONTROL = "PTZCONTROL";
	public final static String QUERYPOSSETTING = "QUERYPOSSETTING";
	public final static String PTZGETPRESET = "PTZGETPRESET";
	public final static String QUERYIODEV = "QUERYIODEV";

	private static final String NUSP_VERSION = "NUSP/1.0";
	/**
	 * Header reading stops once the collected text passes this size. The check runs before each
	 * append, so the result can exceed it by one line.
	 */
	private static final int MAX_HEADER_LENGTH = 32 * 1024; // 32k
	private String mMethod;
	private String mVersion = NUSP_VERSION;
	/**
	 * Insertion-ordered, so headers are sent in the order they were first set. Setting a key again
	 * replaces its value but keeps its place.
	 */
	private Map<String, String> mRequestHeader = new LinkedHashMap<String, String>();
	private int mConnectTimeOut = 10 * 1000;
	private int mSoTimeOut = 10 * 1000;
	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private String mUrl;
	private boolean mIsReadHeaders = false;

	private int mStatusCode = -1;
	private Map<String, String> mResponseHeaders = new HashMap<String, String>();
	public static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
	private String mRawHeaders;
	private boolean mIsConnected;

	public NuspRequest() {

	}

	public void setRequestMethod(String method) {
		mMethod = method;
	}

	public String getRequestMethod() {
		return mMethod;
	}

	public int getSoTimeOut() {
		return mSoTimeOut;
	}

	public void setSoTimeOut(int timeout) {
		mSoTimeOut = timeout;
	}

	public void setVersion(String nuspVersion) {
		mVersion = nuspVersion;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setRequestProperty(String key, String value) {
		mRequestHeader.put(key, value);
	}

	public String getRequestProperty(String key) {
		return mRequestHeader.get(key);
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	/**
	 * Example: method PLAY, url u and one header CSeq=1 give "PLAY u NUSP/1.0\r\nCSeq: 1\r\n\r\n".
	 * The trailing empty line ends the header.
	 */
	private String genHeader() {
		StringBuilder sb = new StringBuilder();
		sb.append(mMethod).append(" ").append(mUrl).append(" ").append(mVersion).append("\r\n");
		for (Map.Entry<String, String> entry : mRequestHeader.entrySet()) {
			sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * Requires connect first, because it reads from mSocket. The first call blocks, reading lines
	 * until a blank line, end of stream, the size limit or a cleared connected flag; each read is
	 * bounded by the socket timeout. Later calls return the cached text.
	 */
	public String getResponseRawHeader() throws IOException {
		if (!mIsReadHeaders) {
			mInputStream = mSocket.getInputStream();

			DataInputStream dis = new DataInputStream(mInputStream);
			StringBuilder sb = new StringBuilder();

			L.d(TAG, "getResponseRawHeader", "read header");
			//first line
			String firstline = dis.readLine();
			if (firstline == null || !firstline.contains("NUSP")) {
				close();
				throw new IOException("Invalid NUSP response " + firstline);
			}
			L.i(TAG, "getResponseRawHeader", "FIRSTLINE: " + firstline);
			// Drops anything before "NUSP", so "xNUSP/1.0 200 OK" becomes "NUSP/1.0 200 OK", whose
			// second space-separated token "200" becomes the status code.
			firstline = firstline.substring(firstline.indexOf("NUSP"));
			sb.append(firstline + "\r\n");
			L.i(TAG, "getResponseRawHeader", "FIRSTLINE: " + firstline);
			while (mIsConnected) {
				String str = dis.readLine();
				if ("".equals(str))
					break;
				if (str == null)
					break;
				if (sb.length() > MAX_HEADER_LENGTH) {
					break;
				}
				sb.append(str + "\r\n");
			}

			mRawHeaders = sb.toString();

			String[] array = mRawHeaders.split("\r\n");
			if (array != null) {
				String firstLine = array[0];
				String[] temp = firstLine.split(" ");
				// With fewer than two tokens the status code stays -1, while a non-numeric token
				// raises IOException.
				if (temp.length >= 2) {
					try {
						String code = temp[1];
						mStatusCode = Integer.parseInt(code);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IOException("Get Status Code Error!");
					}
				}
			}

			mResponseHeaders.clear();
			String[] headers = mRawHeaders.split("\r\n");

			for (int i = 1; i < headers.length; i++) {
				String str = headers[i];
				if (str == null || str.length() <= 0) {
					continue;
				}

				// Only lines containing ": " are kept. The value is everything after the first ":
				// ", so "Session: a: b" maps Session to "a: b", and a repeated key keeps its last
				// value.
				String[] headerTmp = str.split(": ");
				if (headerTmp == null || headerTmp.length < 2) {
					continue;
				}

				String key = headerTmp[0];
				String value = str.substring(str.indexOf(": ") + ": ".length(), str.length());
				mResponseHeaders.put(key, value);
			}


			mIsReadHeaders = true;
		}
		return mRawHeaders;
	}


	public Map<String, String> getResponseHeaders() throws IOException {
		getResponseRawHeader();
		return mResponseHeaders;
	}

	public String getResponseProperty(String key) throws IOException {
		getResponseHeaders();
		return mResponseHeaders.get(key);
	}

	public int getStatusCode() throws IOException {
		getResponseRawHeader();
		return mStatusCode;
	}

	/**
	 * Returns the channel that connect opened the socket from, or null before connect or after
	 * close.
	 */
	public SocketChannel getSocketChannel() {
		if (mSocket != null) {
			return mSocket.getChannel();
		} else {
			return null;
		}
	}

	/**
	 * Returns at once if already connected, ignoring the new url and data. The url supplies only
	 * the host; the port string must parse as an int or NumberFormatException is thrown. The read
	 * timeout is set before connecting, and the connect waits up to mConnectTimeOut.
	 */
	public void connect(String url, String port, byte[] bData) throws IOException {
		if (mIsConnected) {
			L.d(TAG, "connect", "NVR connected");
			return;
		}
		mUrl = url;
		String host = "";
		int portInt = -1;
		URI URL;
		SocketChannel mSocketChannel = SocketChannel.open();
		mSocketChannel.configureBlocking(true);
		mSocket = mSocketChannel.socket();
		try {
			URL = new URI(mUrl);
		} catch (URISyntaxException e) {
			throw new IOException("Invalid URI: " + mUrl);
		}
		host = URL.getHost();
		portInt = Integer.parseInt(port);
		L.i(TAG, "connect", "Try to connect " + host + ":" + portInt);
		InetSocketAddress addr = new InetSocketAddress(host, portInt);
		mSocket.setSoTimeout(mSoTimeOut);
		mSocket.connect(addr, mConnectTimeOut);

		mOutputStream = mSocket.getOutputStream();
		mOutputStream.write(genHeader().getBytes());
		if (null != bData) {
			L.d(TAG, "connect", "append data");
			mOutputStream.write(bData);
		}
		mOutputStream.flush();
		// Set only after the write and flush succeed, so a connect that throws leaves the object
		// unconnected.
		mIsConnected = true;
		L.d(TAG, "connect", "connect finished");

	}

	public void connect(String url, String port) throws IOException {
		connect(url, port, null);
	}

	/**
	 * Clears the cached header state and the connected flag without closing the socket, so the
	 * next header read parses afresh.
	 */
	public void reset() {
		mIsReadHeaders = false;
		mStatusCode = -1;
		mIsConnected = false;
	}

	/**
	 * Resets the flags, then closes and nulls the socket and streams. Any exception while closing
	 * is printed and swallowed.
	 */
	public void close() {
		Log.d(TAG, mMethod + " close");
		reset();
		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}
			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return genHeader();
	}

}
