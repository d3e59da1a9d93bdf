/*
 * Opens HTTP or HTTPS connections for the open API and turns a server reply into either a redirect
 * URL or a typed exception. getHttpURLConnection picks the HTTPS path or the plain HTTP path. The
 * HTTPS path loads two CA certificates from the APK assets when setCertAssetMgr has been called
 * first. Both paths set 30 second timeouts and return null on failure. getRedirectUri then
 * connects and reads the status code, and for errors the body, to choose the exception. getStream,
 * getResultRtnbyte and getResultRtnString read a reply body, taking the error stream for codes
 * other than 200.
 */
package com.drarano.framework.protocol.openapi;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.drarano.framework.misc.log.L;
import com.drarano.framework.protocol.common.MySSLSocketFactory;
import com.drarano.framework.protocol.exception.NetAccessException;
import com.drarano.framework.protocol.exception.ResponseInvalidException;
import com.drarano.framework.protocol.exception.ResponseIsEmptyException;
import com.drarano.framework.protocol.exception.ServerInvalidException;
import com.drarano.framework.protocol.exception.SocketException;
import com.drarano.framework.protocol.exception.TimestampErrorException;
import com.drarano.framework.protocol.exception.UserInvalidException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP helper for the open API connections.
 */

public class OpenApiHttpHelper {

	/**
	 * Log TAG
	 */
	private static final String TAG = "OpenApiHttpHelper";

	/**
	 * Asset file names that getHttpsClient opens through mCertAssetMgr and parses as X.509
	 * certificates.
	 */
	private static final String CERT1 = "ca1.crt";
	private static final String CERT2 = "ca2.pem";

	/**
	 * Null until setCertAssetMgr is called; while it is null, no certificate is loaded and both
	 * reach createSSLSocketFactory as null.
	 */
	private static AssetManager mCertAssetMgr;
	
	private static boolean mCheckCert = true;

	/**
	 * Set the flag for checking certificate.
	 * The default value is true.
	 * 
	 * @param enabled
	 *            the flag representing if checking certificate
	 */
	public static void setCheckCert(boolean enabled) {
		mCheckCert = enabled;
	}
	
	/**
	 * Set the assetManager for getting the certificate within APK.
	 * 
	 * @param mgr
	 *            the assetManager
	 */
	public static void setCertAssetMgr(AssetManager mgr) {
		mCertAssetMgr = mgr;
	}

	/**
	 * Communicate with cgi and get the redirected uri; throws an Exception if
	 * something is wrong in the request.
	 * 
	 * @param conn
	 *            HttpURLConnection setting http property in this param
	 * @return the redirected uri from the "Location" header of a 302 response
	 * @throws NetAccessException
	 *             network exception cause
	 * @throws ResponseInvalidException
	 *             the response from server seems invalid
	 * @throws SocketException
	 *             the connection or the read timed out
	 * @throws ResponseIsEmptyException
	 *             the response from server is empty or invalid
	 * @throws TimestampErrorException
	 *             the server reported a timestamp error (code 10)
	 * @throws IllegalAccessException
	 *             the password is invalid (code 101)
	 * @throws UserInvalidException
	 *             the username is not found (code 13)
	 * @throws ServerInvalidException
	 *             the server is unavailable, carrying its message
	 */
	public static String getRedirectUri(HttpURLConnection conn)
			throws NetAccessException, ResponseInvalidException,
			SocketException, ResponseIsEmptyException, UserInvalidException,
			ServerInvalidException, TimestampErrorException,
			IllegalAccessException {
		try {
			conn.connect();
			int responseCode = conn.getResponseCode();
			// A 302 is the only success: the Location header is returned as it is, and a missing
			// or empty header becomes ResponseIsEmptyException.
			if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				String url = conn.getHeaderField("Location");
				if (TextUtils.isEmpty(url))
					throw new ResponseIsEmptyException();
				return url;
			} else if (responseCode == HttpStatus.SC_BAD_REQUEST) {
				InputStream is = null;
				// For a 400 reply, HttpURLConnection.getInputStream normally throws, so the body
				// is read from the error stream instead; if that also fails, the reply counts as
				// invalid.
				try {
					is = new BufferedInputStream(conn.getInputStream());
				} catch (Exception ex) {
					try {
						is = new BufferedInputStream(conn.getErrorStream());
					} catch (Exception ex2) {
						throw new ResponseInvalidException();
					}
				}

				// Reads the whole body in 8192-byte chunks until read returns -1, decoding each
				// chunk with the platform default charset.
				String error = "";
				byte[] buffer = new byte[8192];
				int byteRead;
				while ((byteRead = is.read(buffer)) > 0) {
					error += new String(buffer, 0, byteRead);
				}
				if (!TextUtils.isEmpty(error))
					L.i(TAG, "getRedirectUri", "("
							+ HttpStatus.SC_BAD_REQUEST
							+ ") error message:" + error);
				
				/*
				 * { "error": { "type": "AccessToken", "code": 13, "message":
				 * "Username not found." } }
				 */
				if (!TextUtils.isEmpty(error) && error.contains("\"code\":13")) {
					// These are plain substring tests against compact JSON: "\"code\":13" matches
					// only when there is no space after the colon, and it also matches longer
					// codes such as 130.
					throw new UserInvalidException();
				}

				/*
				 * { "error": { "type": "AccessToken", "code": 10, "timestamp":
				 * "1412503496" } }
				 */
				if (!TextUtils.isEmpty(error) && error.contains("\"code\":10") && error.contains("\"timestamp\":")) {
					// A code 101 body also contains "\"code\":10", so the extra timestamp test
					// keeps such a body from being read as a timestamp error and lets it reach the
					// 101 check below.
					try {
						String timestamp = "";
						JSONTokener jsonParser = new JSONTokener(error);
						// 直接将jsonParser.nextValue()转型
						JSONObject json = (JSONObject) jsonParser.nextValue();
						JSONObject jsonerror = json.getJSONObject("error");
						timestamp = jsonerror.getString("timestamp");
						// Only JSONException is caught here, and the outer handlers have no clause
						// for this type, so TimestampErrorException leaves getRedirectUri
						// unchanged.
						throw new TimestampErrorException(timestamp);
					} catch (JSONException e) {
						e.printStackTrace();
						throw new ResponseInvalidException();
					}
				}
				/*
				 * { "error": { "type": "AccessToken", "code": 101, "message":
				 * "Password is invalid." } }
				 */
				if (!TextUtils.isEmpty(error)&& error.contains("\"code\":101")) {
					// The standard IllegalAccessException stands for a rejected password; the
					// handler below rethrows it without a message.
					throw new IllegalAccessException();
				}

				/*
				 * this for code 400,but some error code is not define
				 */
				throw new ResponseInvalidException();

			} else if (responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				// For 503 the body is read as data.info[0].msg. With the sample body below, msg is
				// "Device is busy" and ServerInvalidException carries it; no outer clause catches
				// that type, so it reaches the caller.
				InputStream is = new BufferedInputStream(getStream(conn, responseCode));
				String error = "";
				byte[] buffer = new byte[8192];
				int byteRead;
				while ((byteRead = is.read(buffer)) > 0) {
					error += new String(buffer, 0, byteRead);
				}
				if (!TextUtils.isEmpty(error))
					L.i(TAG, "getRedirectUri", "("
							+ HttpStatus.SC_SERVICE_UNAVAILABLE
							+ ") error message:" + error);
				if (TextUtils.isEmpty(error))
					throw new ResponseInvalidException();

					
				// "{"data":{"info":[{"code":10,"msg":"Device is busy"}]}}";
				String msg = "";
				try {
					JSONTokener jsonParser = new JSONTokener(error);
					// 直接将jsonParser.nextValue()转型为JSonObject,便于我们得到Json中的值
					JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
					// 由jsonObj可以直接得到Json中的值
					JSONObject jsonObjdata = jsonObj.getJSONObject("data");
					JSONArray newJosnArray = jsonObjdata.getJSONArray("info");
					// An empty info array leaves msg empty, and an empty msg counts as an invalid
					// reply.
					if ((newJosnArray != null) && (newJosnArray.length() >= 1)) {
						JSONObject jobj = (JSONObject) newJosnArray.get(0);						
						msg = (String) jobj.get("msg");
					}
					if (TextUtils.isEmpty(msg))
						throw new ResponseInvalidException();
					else
						throw new ServerInvalidException(msg);
				} catch (JSONException e) {
					L.e(TAG, "getRedirectUri - JSONException",
							e.getMessage());
					throw new ResponseInvalidException();
				}

			} else {
					
				// Every other status ends here: a body is logged and reported as invalid, and no
				// body is reported as empty. If getStream returns null, BufferedInputStream throws
				// IOException on the first read, and that is reported as NetAccessException.
				InputStream is = new BufferedInputStream(getStream(conn, responseCode));
				String error = "";
				byte[] buffer = new byte[8192];
				int byteRead;
				while ((byteRead = is.read(buffer)) > 0) {
					error += new String(buffer, 0, byteRead);
				}
				if (!TextUtils.isEmpty(error)) {
					L.i(TAG, "getRedirectUri", "(" + responseCode
							+ ") error message:" + error);
					
					throw new ResponseInvalidException();
				} else {
					throw new ResponseIsEmptyException();
				}

			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is an IOException, so this clause must stay ahead of the
			// IOException clause, or timeouts would turn into NetAccessException.
			L.e(TAG, "getRedirectUri - SocketTimeoutException",
					e.getMessage());
			throw new SocketException();
		} catch (ConnectTimeoutException e) {
			// ConnectTimeoutException and ClientProtocolException are IOException subclasses as
			// well, so the same ordering applies.
			L.e(TAG, "getRedirectUri - ConnectTimeoutException",
					e.getMessage());
			throw new SocketException();
		} catch (IllegalStateException e) {
			L.e(TAG, "getRedirectUri - IllegalStateException",
					e.getMessage());
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			L.e(TAG, "getRedirectUri - ClientProtocolException",
					e.getMessage());
			throw new NetAccessException();
		} catch (IOException e) {
			L.e(TAG, "getRedirectUri - IOException", e.getMessage());
			throw new NetAccessException();
		} catch (ResponseIsEmptyException e) {
			L.e(TAG, "getRedirectUri - ResponseIsEmptyException",
					e.getMessage());
			throw new ResponseIsEmptyException();
		} catch (ResponseInvalidException e) {
			// Every ResponseInvalidException raised in the try block ends up here, so callers
			// receive ResponseIsEmptyException for both empty and invalid replies.
			L.e(TAG, "getRedirectUri - ResponseIsEmptyException",
					e.getMessage());
			throw new ResponseIsEmptyException();
		} catch (UserInvalidException e) {
			L.e(TAG, "getRedirectUri - UserInvalidException",
					e.getMessage());
			throw new UserInvalidException();
		} catch (IllegalAccessException e) {
			L.e(TAG, "getRedirectUri - IllegalAccessException", e.getMessage());
			throw new IllegalAccessException();
		}
		
	}
	
	public static HttpURLConnection getHttpURLConnection(String url) {
		// Sets a JVM-wide property, so keep-alive is turned off for every later URL connection in
		// the process, not only this one.
		System.setProperty("http.keepAlive", "false");
		HttpURLConnection conn = null;
		// A substring test anywhere in the URL, not a scheme check. A plain http URL that contains
		// "https" takes the HTTPS path, where the cast to HttpsURLConnection throws and null comes
		// back.
		if (url.contains("https")) {
			conn = getHttpsClient(url);
		} else {
			conn = getHttpClient(url);
		}
		return conn;
	}

	/**
	 * get http request to HttpURLConnection
	 * 
	 * @param httpUrl
	 * @return HttpURLConnection, null if it could not be set up
	 */

	public static HttpURLConnection getHttpsClient(String httpUrl) {
		// Returns null when any step throws, such as a malformed URL or a failed socket factory
		// build.
		HttpsURLConnection httpsClient = null;
		Certificate cert1 = null;
		Certificate cert2 = null;
		try {
			URL url = new URL(httpUrl);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			// getting a original CA certificate
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			if (cf != null && mCertAssetMgr != null) {
				InputStream crt1 = null;
				try {
					crt1 = new BufferedInputStream(mCertAssetMgr.open(CERT1));
					// If parsing fails, the exception is only printed and cert1 stays null.
					cert1 = cf.generateCertificate(crt1);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					crt1.close();
				}
			}

			cf = CertificateFactory.getInstance("X.509");

			if (cf != null && mCertAssetMgr != null) {
				InputStream crt2 = null;
				try {
					crt2 = new BufferedInputStream(mCertAssetMgr.open(CERT2));
					cert2 = cf.generateCertificate(crt2);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					crt2.close();
				}
			}

			/* for certificate issue */
			MySSLSocketFactory sslfac = new MySSLSocketFactory();
			// build a SSLSocketFactory used for X.509 certification
			conn.setSSLSocketFactory(sslfac
					.createSSLSocketFactory(cert1, cert2, true));

			// the connection is only returned once its socket factory is set
			httpsClient = conn;
			// 30 second limits on connecting and reading; a timeout on either surfaces in
			// getRedirectUri as SocketException.
			httpsClient.setReadTimeout(30000);
			httpsClient.setConnectTimeout(30000);
			httpsClient.setRequestProperty("accept", "*/*");
			httpsClient.setRequestProperty("connection", "Keep-Alive");
			httpsClient.setRequestProperty("User-Agent", "Mozilla/5.0");
		} catch (Exception ex) {
			ex.printStackTrace();
			L.e(TAG, "getHttpsClient", ex.getMessage());
		}
		return httpsClient;
	}

	/**
	 * Plain HTTP counterpart of getHttpsClient, with the same timeouts and headers except the
	 * connection header; returns null if the URL is malformed or opening it fails.
	 */
	private static HttpURLConnection getHttpClient(String httpUrl) {
		HttpURLConnection httpClient = null;
		try {
			URL url = new URL(httpUrl);
			httpClient = (HttpURLConnection) url.openConnection();

			httpClient.setReadTimeout(30000);
			httpClient.setConnectTimeout(30000);

			httpClient.setRequestProperty("accept", "*/*");
			httpClient.setRequestProperty("User-Agent", "Mozilla/5.0");
		} catch (Exception ex) {
			ex.printStackTrace();
			L.e(TAG, "getHttpClient", ex.getMessage());
		}
		return httpClient;
	}

	protected static InputStream getStream(HttpURLConnection conn,
			int responseCode) {
		if (conn == null) {
			return null;
		}
		InputStream is = null;
		try {
			L.i(TAG, "doHttpPostRtnStream", "Method:" + conn.getRequestMethod() + " responseCode = "
					+ responseCode);
			// Only 200 counts as success. Any other code, including 201 or 204, first tries the
			// error stream, which is null when there is no error body, and then falls back to the
			// input stream.
			if (responseCode == 200) {
				is = conn.getInputStream();
			} else {
				is = conn.getErrorStream();
				if (is == null)
					is = conn.getInputStream();
			}
		} catch (Exception ex) {
			// Failures are printed only, so the caller gets null.
			ex.printStackTrace();
		}
		return is;
	}

	protected static String getResultRtnString(HttpURLConnection conn,
			int responseCode) {
		String str = "";
		try {
			// A null array from getResultRtnbyte makes new String throw, which is caught, so the
			// result is then the empty string; bytes are decoded with the default charset.
			byte[] data = getResultRtnbyte(conn, responseCode);
			str = new String(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return str;
	}

	protected static byte[] getResultRtnbyte(HttpURLConnection conn,
			int responseCode) {
		// Returns null if anything fails, including a null stream from getStream; the stream is
		// closed only when the whole body has been read.
		byte[] rtn = null;
		try {
			InputStream is = getStream(conn, responseCode);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int byteRead;
			while ((byteRead = is.read(buffer)) > 0) {
				bos.write(buffer, 0, byteRead);
			}
			rtn = bos.toByteArray();
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return rtn;
	}

}
