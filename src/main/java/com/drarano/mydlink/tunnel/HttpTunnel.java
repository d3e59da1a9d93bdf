/*
 * Builds a relay tunnel from two long-lived HTTP requests: a GET whose response body is read as
 * the download stream, and a POST whose body is written as the upload stream. connect must run
 * first. It walks a nonce handshake in which each request's Auth-Key is the MD5 of the previous
 * nonce plus PRE_KEY, and it fills sessionId, nonce and plValue, which later requests reuse.
 * sendData and recvData then share uploadStream and downloadStream, and sendData reopens the
 * upload request after plValue/1024 writes. A single-thread executor runs local keepalive probes
 * separately.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class HttpTunnel {


	/**
	 * Appended to every nonce before hashing in genAuthKey, so both ends must hold the same value
	 * for Auth-Key to match.
	 */
	private static final String PRE_KEY = "YOUR_PRE_KEY";

	private String sessionId = "";
	private String nonce = "";
	private String relayAddr = "";
	private String userBid = "";
	private String peerId = "";


	private ThreadPoolExecutor threadPool;
	
	private HttpEngine downloadClient = null;
	private HttpEngine uploadClient = null;


	private InputStream downloadStream = null;
	private OutputStream uploadStream = null;
	/**
	 * Content length of each upload request, later replaced by the value parsed from the session
	 * reply; it also sets how many writes an upload request takes before reopening, 524288/1024 =
	 * 512 by default.
	 */
	private long plValue = 524288L;
	/**
	 * Writes made on the current upload request, including the sync message; sendData compares it
	 * against plValue/1024.
	 */
	private long packets = 0;
	
	private String authToken = null;


	public HttpTunnel() {
		packets = 0;
		configKeepAliveThreadPool();
	}
	
	public void setAuthToken( String auth) {
		authToken = auth;
	}

	/**
	 * Eight decimal digits appended to the ss query value so every request URL differs; for
	 * example, bid "abc" yields ss=abc followed by digits such as 04718263.
	 */
	private String getRandomString() {
		String rt = "";
		Random rd = new Random();

		for (int i = 0; i < 8; i++) {
			int r = rd.nextInt(10);
			rt += r;
		}

		return rt;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of data followed by PRE_KEY; %02x prints a
	 * negative byte as two unsigned digits, so -1 becomes ff.
	 */
	private String genAuthKey(String data) {

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] authKey = md.digest((data + PRE_KEY).getBytes());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < authKey.length; ++i)
			sb.append(String.format("%02x", authKey[i]));
		return sb.toString();
	}


	/**
	 * True when the four bytes just before position are CR LF CR LF, the blank line that ends an
	 * HTTP header; fewer than four bytes can never match.
	 */
	private boolean hasSpliter(ByteBuffer buffer, int position) {
		if (position < 4)
			return false;


		return (buffer.get(position - 4) == '\r' &&
				buffer.get(position - 3) == '\n' &&
				buffer.get(position - 2) == '\r' &&
				buffer.get(position - 1) == '\n');
	}

	/**
	 * Fills a 1024-byte buffer from the download stream, looping because read may return fewer
	 * bytes, and stops early at end of stream. It accepts only when the first two bytes are 0x01
	 * 0x50, the same marker applyTunnel puts at the start of its sync message.
	 */
	private boolean checkOkResponse() {
		byte[] okBuf = new byte[1024];

		int position = 0;

		for (position = 0; position < (1024); ) {
			int count = -1;
			try {
				count = downloadStream.read(okBuf, position, (1024 - position));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			position += count;
			if (count < 0)
				break;
		}
		if (okBuf[0] == 0x01 && okBuf[1] == 0x50 ) {
			return true;
		} else {
			return false;
		}
	}
		/**
		 * Order matters because each step's nonce keys the next request. The sub error code is set
		 * before each step so a failure leaves its stage recorded, and it is reset to 0 only after
		 * the final check passes. Returns 0 on success and -1 when a step yields null or the reply
		 * check fails.
		 */
		public synchronized int connect(String relayHost, String bid,String peerId) {
		nonce = "0";
		userBid = bid;
		this.peerId = peerId;
		relayAddr = relayHost;
		Logers.d("Get nonce");
		ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_HTTP_TUNNEL_INIT);
		// The starting nonce "0" goes out in the Nonce header, and the reply's Nonce header keys
		// the session request.
		nonce = getNonce(nonce);
		if (nonce == null) {
			return -1;
		}
		Logers.d("Get SessionId");

		String genKey = genAuthKey(nonce);

		ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_HTTP_TUNNEL_AUTH);
		String session = getSessionId(genKey);
		Logers.d( "session = " + session);
		if (session == null) {

			return -1;
		}
		Logers.d("Get download stream");
		ErrorCodeUtil.setLastSubErrorCode(17);

		// getSessionId joins Session-Id, Nonce and the trimmed body with commas, so index 2 is the
		// upload length; for example, "S1,N2,1048576" gives plValue 1048576 and a reopen every
		// 1024 writes.
		String[] results = session.split(",");
		sessionId = results[0];
		nonce = results[1];
		plValue = Long.parseLong(results[2]);
		genKey = genAuthKey(nonce);
		// The download reply's Nonce header keys the upload request.
		nonce = getDownloadStream(genKey);
		
		if (nonce == null) {
			return -1;
		}

		ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_HTTP_TUNNEL_KEY_REQ);
		genKey = genAuthKey(nonce);
		// The sync message is sent as the first upload write; the relay's reply to it is then read
		// from the download stream.
		OutputStream stream = applyTunnel(genKey);
		if (stream == null) {
			return -1;
		}
		
		Logers.d("check OK response : 0150");
		ErrorCodeUtil.setLastSubErrorCode(ErrorCodeUtil.SUB_FAIL_IN_RELAY_HTTP_TUNNEL_KEY_RES);
		
		if( checkOkResponse() == true ) {

			Logers.d("Create Http Tunnel Success!!!");
			ErrorCodeUtil.setLastSubErrorCode(0);
			return 0;
		} else {

			Logers.d("Create Http Tunnel Failed!!!");
			return -1;
		}
	}
	
	
	/**
	 * Runs once the current upload request has used its quota of writes. The old request must
	 * answer 200 and supply a fresh Nonce; the request is then closed and a new upload opened
	 * without a sync message, with packets reset to 0.
	 */
	private boolean tryReconnect() {
	
		if( uploadClient.getResponseCode() != 200 ) {
			return false;
		}
		
		nonce = uploadClient.getHeaderField( "Nonce" );
		
		packets = 0;
		String genKey = null;
		try {
			uploadStream.close();
			uploadClient.close();
			uploadStream = null;
			uploadClient = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		Logers.d( "repeat step (7).");
		genKey = genAuthKey(nonce);
		OutputStream stream = applyTunnel(genKey, false);
		if (stream == null) {
			Logers.d( "repeat failed");
			return false;
		} else {
			Logers.d( "repeat ok");
		    return true;	
		}
	}

	/**
	 * Each call counts as one packet whatever the data length. Once packets reaches plValue/1024,
	 * the upload is reopened and that result becomes the return value; any exception during the
	 * write returns false.
	 */
	public boolean sendData(byte[] data) {
		try {
			uploadStream.write(data);
			uploadStream.flush();
			
			packets++;
			if( packets >= plValue / 1024 ) {
				return tryReconnect();
			}
		} catch (Exception e) {
			Logers.d( " PACKETS = " + packets );
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean sendData( TunnelData tdata ) {
		return sendData( tdata.getDataBuffer().array() );
	}

	/**
	 * Reads into the buffer's backing array from its current position up to index 1024, then
	 * advances the position by the count, so repeated calls append. A count of 0 or -1 is returned
	 * without moving the position, and an IOException is printed and returns 0.
	 */
	public synchronized int recvData(TunnelData tdata ) {
		
		int position = tdata.getDataBuffer().position();
		
		int count = 0;
		try {
			count = downloadStream.read(tdata.getDataBuffer().array(), position, (1024 - position));
			if (count <= 0) {
				return count;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		tdata.getDataBuffer().position( position + count);
		return count;
	}

	/**
	 * Unlike the download and upload requests, the two handshake requests send Session-Id "0" plus
	 * the User-Id and Peer-Id form fields. The connection is always closed in finally, and a
	 * non-200 reply or any caught exception returns null.
	 */
	private synchronized String getNonce(String authKey) {
		HttpEngine  tClient = new HttpEngine();
		tClient.setRequestMethod("POST");
		tClient.setConnectTimeout(20000);
		tClient.setRequestProperty("Prpl-Ver", "1");
		tClient.setRequestProperty("Act", "connect");
		tClient.setRequestProperty("Session-Id", "0");
		tClient.setRequestProperty("Nonce", this.nonce);
		tClient.setRequestProperty("Auth-Key", authKey);
		tClient.addFormArgs("User-Id", userBid);
		tClient.addFormArgs("Peer-Id", peerId);
		try {
			tClient.connect(String.format("http://%s/index.php?ss=%s"
					+ getRandomString(), relayAddr, userBid));
			Logers.d( "Response nonce");
			int responseCode = tClient.getResponseCode();

			if (responseCode != 200) {
				return null;
			}
			return tClient.getHeaderField("Nonce");
		} catch (KeyManagementException e) {
			e.printStackTrace();
			return null;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			tClient.close();
		}
	}

	private synchronized String getSessionId(String authKey) {
		HttpEngine  tClient = new HttpEngine();
		tClient.setRequestMethod("POST");
		tClient.setConnectTimeout(15000);
		tClient.setRequestProperty("Prpl-Ver", "1");
		tClient.setRequestProperty("Act", "connect");
		tClient.setRequestProperty("Session-Id", "0");
		tClient.setRequestProperty("Nonce", this.nonce);
		tClient.setRequestProperty("Auth-Key", authKey);
		tClient.addFormArgs("User-Id", userBid);
		tClient.addFormArgs("Peer-Id", peerId);
		
		try {
		tClient.connect(String.format("http://%s/index.php?ss=%s"
					+ getRandomString(), relayAddr, userBid));
			Logers.d( "Response sessionId");
			int responseCode = tClient.getResponseCode();
			if (responseCode != 200) {

				return null;
			}

			String bodyContent = tClient.getResponseString();
			int size = tClient.getContentLength();


			// Drops the first three characters of the body and keeps the rest up to
			// Content-Length, joining the parts with commas for connect to split.
			return tClient.getHeaderField("Session-Id") + ","
					+ tClient.getHeaderField("Nonce") + ","
					+ bodyContent.substring(3, size);
		} catch (KeyManagementException e) {
			e.printStackTrace();
			return null;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			tClient.close();
		}
	}

	/**
	 * downloadClient stays open because its input stream becomes downloadStream for
	 * checkOkResponse and recvData; the unlimited read timeout lets that stream wait for data
	 * indefinitely.
	 */
	private synchronized String getDownloadStream(String authKey) {
		downloadClient = new HttpEngine();
		downloadClient.setRequestMethod("GET");
		downloadClient.setConnectTimeout(20000);
		downloadClient.setRequestProperty("Prpl-Ver", "1");
		downloadClient.setRequestProperty("Act", "download");
		downloadClient.setRequestProperty("Session-Id", sessionId);
		downloadClient.setRequestProperty("Auth-Key", authKey);
		downloadClient.setReadTimeout(Integer.MAX_VALUE);

		try {
			downloadClient.connect(String.format(
					"http://%s/index.php?ss=%s" + getRandomString(),
					relayAddr, userBid));
			Logers.d( "Response download stream");
			int responseCode = downloadClient.getResponseCode();
			if (responseCode == 200) {
				downloadStream = downloadClient.getInputStream();

				ByteBuffer buffer = ByteBuffer.allocate(2048);

				// skip the response header up to the blank line
				int position = 0;
				while (!hasSpliter(buffer, position)) {
					int b = downloadStream.read();
					// The 2048-byte buffer bounds the header, so null is returned if it fills or
					// the stream ends before the blank line.
					if (b < 0 || !buffer.hasRemaining()) {
						return null;
					}
					buffer.put((byte) b);
					position = buffer.position();
				}

				return downloadClient.getHeaderField("Nonce");
			}
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private OutputStream applyTunnel(String authKey) {
		return applyTunnel(authKey, true);
	}
	/**
	 * Builds a 1024-byte sync message: bytes 0-1 are 0x01 0x50, bytes 2-17 are the MD5 of
	 * authToken when one is set, and the rest are zero. The request declares plValue as its length
	 * so its body can be streamed; on success uploadStream holds that open body for sendData,
	 * otherwise null is returned.
	 */
	private synchronized OutputStream applyTunnel(String authKey, boolean sendSync) {

		byte[] sspmsg = new byte[1024] ;
		sspmsg[0] = 0x01;
		sspmsg[1] = 0x50;
		if( authToken != null ) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] tokenDigest = md.digest(authToken.getBytes());
				System.arraycopy( tokenDigest, 0, sspmsg, 2, 16);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		uploadClient = new HttpEngine();
		uploadClient.setRequestMethod("POST");
		uploadClient.setConnectTimeout(20000);
		uploadClient.setRequestProperty("Prpl-Ver", "1");
		uploadClient.setRequestProperty("Act", "upload");
		uploadClient.setRequestProperty("Session-Id", sessionId);
		uploadClient.setRequestProperty("Auth-Key", authKey);
		uploadClient.setRequestProperty("Content-Type", "text/plain");
		
		uploadClient.setContentLength(plValue);

		uploadClient.setReadTimeout(Integer.MAX_VALUE);

		try {
			uploadClient.connect(String.format(
					"http://%s/index.php?ss=%s" + getRandomString(),
					relayAddr, userBid));
			Logers.d( "Response upload stream");
			if( sendSync == true ) {
				Logers.d( "send sync message");
			    OutputStream stream = uploadClient.getOutputStream();
			    stream.write(sspmsg);
			    stream.flush();
			    // The sync message is the first packet counted toward plValue/1024.
			    packets = 1;
			}
			uploadStream = uploadClient.getOutputStream();
			return uploadStream;
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		return null;
	}
	

	private void configKeepAliveThreadPool() {
		threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	}
	
	/**
	 * Skips the probe when either relay port is null. The GET to the local relay's
	 * /common/info.cgi runs on the single-thread pool, so probes run one after another and the
	 * caller never waits. An IOException is counted as a failure on config, and other exceptions
	 * are only printed.
	 */
	public void sendKeepAlive(final SystemConfig config) {
		if (config.getRelayPort() == null || RelayPort.getRelayport() == null) {
			Logers.d("relay port is null");

			return;
		}

		Logers.d(Thread.currentThread() + ": sendKeepAlive");
		
		if (threadPool == null) {
			configKeepAliveThreadPool();
		}

		String urlBase = "/common/info.cgi";
		Logers.d(Thread.currentThread() + ": ===>" + urlBase);

		threadPool.execute(new Runnable(){
			@Override
			public void run() {
				
		        HttpEngine httpEngine = new HttpEngine();
		        httpEngine.setRequestMethod("GET");
		        httpEngine.setConnectTimeout(20000);
		        httpEngine.setReadTimeout(20000);
		        
		        String responseStr = "";
			        try {
				        config.getRelayPort();
						String url = "http://127.0.0.1:" + RelayPort.getRelayport() + urlBase;
						System.out.println(url);
						httpEngine.connect(url);
				        responseStr = httpEngine.getResponseString();
						System.out.println("responseStr-HttpTunnel:" + responseStr);
						httpEngine.close();
			        }catch(IOException e){
			        	
			        	config.countFailedCount();
			        	
			        }catch (Exception e) {
						e.printStackTrace();
					} finally {
				        httpEngine.close();
			        }
		        
				
			}
		});
		
		
} 
	/**
	 * Closes both HTTP clients and then their streams, nulling each so the null checks skip them
	 * on a repeated call.
	 */
	public void close() {
		Logers.d("HttpTunnel close");
		if (downloadClient != null) {
			downloadClient.close();
			downloadClient = null;
		}
		if (uploadClient != null) {
			uploadClient.close();
			uploadClient = null;
		}
	    try {
	      if (downloadStream != null) {
	        downloadStream.close();
	        downloadStream = null;
	      }
	      if (uploadStream != null) {
	        uploadStream.close();
	        uploadStream = null;
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	}
}
