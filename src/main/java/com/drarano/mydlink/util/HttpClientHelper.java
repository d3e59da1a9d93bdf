/*
 * Builds Apache HttpClient instances for talking to a device, then runs requests through them and
 * turns HTTP status codes and network failures into the application's own exception types.
 * getHttpClient and getHttpsClient pick a plain or TLS client through getClient, set timeouts and
 * stale checking, and register credentials taken from the Device. The client they return is then
 * passed, with a request, to getString, getStream or getDigestStream. Each client gets its own
 * thread-safe connection manager, so one client can be shared across threads, but no state is
 * shared between clients.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.Response401Exception;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpClientHelper {
	public static DefaultHttpClient getClient(String protocol) {
		if (protocol.startsWith("https")) {
			return createHttpsClient();
		} else {
			return createHttpClient();
		}
	}

	private static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();

		SchemeRegistry schReg = new SchemeRegistry();
		// This client only has a scheme for http on port 80.
		schReg.register(new Scheme("http", 
				PlainSocketFactory.getSocketFactory(), 80));

		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		
		return new DefaultHttpClient(conMgr, params);
	}

	private static DefaultHttpClient createHttpsClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with a null stream and null password creates an empty keystore instead of
			// reading one.
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// Both schemes are registered, so one client serves plain http on 80 as well as https
			// on 443.
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * The body is decoded with the charset from the response's Content-Type, with enc used only
	 * when none is declared. A status other than 200 throws ResponseNot200Exception, which no
	 * catch below handles, so it reaches the caller as thrown.
	 */
	public static String getString(AbstractHttpClient client,
			HttpUriRequest request, String enc) throws NetAccessException,
			ResponseNot200Exception, SocketException, ResponseIsEmptyException {
		String htmlString = null;

		try {
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					htmlString = EntityUtils.toString(entity, enc);
				} else {
					throw new ResponseIsEmptyException();
				}
			} else {
				throw new ResponseNot200Exception();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
			throw new ResponseIsEmptyException();
		}

		return htmlString;
	}

	/**
	 * Same flow as the overload above, but with no fallback charset, so EntityUtils uses its own
	 * default when the response declares none.
	 */
	public static String getString(AbstractHttpClient client,
			HttpUriRequest request) throws NetAccessException,
			ResponseNot200Exception, SocketException, ResponseIsEmptyException {
		String htmlString = null;

		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					htmlString = EntityUtils.toString(entity);
				} else {
					throw new ResponseIsEmptyException();
				}
			} else {
				throw new ResponseNot200Exception();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
			throw new ResponseIsEmptyException();
		}
		return htmlString;
	}

	/**
	 * Returns the entity's live content stream, which the caller must read and close to free the
	 * pooled connection. A 200 response with no entity returns null. Unlike getString, both
	 * timeouts map to NetAccessException, and a 401 gets its own exception so callers can tell an
	 * authentication failure apart.
	 */
	public static InputStream getStream(AbstractHttpClient client,
			HttpUriRequest request) throws NetAccessException,
			ResponseNot200Exception, Response401Exception {
		InputStream instream = null;

		try {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					instream = entity.getContent();
				}

			} else if (statusCode == 401) {
				throw new Response401Exception();
			} else {
				// A 404, for example, logs "return code = 404" before throwing.
				LogUtil.d("getStream", "return code = " + statusCode);
				throw new ResponseNot200Exception();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ResponseNot200Exception e) {
			e.printStackTrace();
			throw new ResponseNot200Exception();
		} catch (Response401Exception e) {
			e.printStackTrace();
			throw new Response401Exception();

		}
		return instream;
	}
    
	/**
	 * Never throws. Any status other than 200, or any exception, gives null, including the
	 * NullPointerException from a 200 response that has no entity.
	 */
	public static InputStream getDigestStream(AbstractHttpClient client,
			HttpUriRequest request) {
		InputStream instream = null;

		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				instream = entity.getContent();
			} else {
				return null;
			}

		} catch (Exception e) {
			return null;
		}
		return instream;

	}

	public static DefaultHttpClient getHttpClient(Device device) {

		
		DefaultHttpClient httpClient = getClient("http");
		// 6000 ms to connect and 15000 ms of read inactivity. Stale checking tests a pooled
		// connection before it is reused.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000); 
		HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(), true);

		// Without temporary credentials the device's admin account is used
		if (device.getTempAccount() == null
				&& device.getTempPassword() == null) {
			// AuthScope.ANY offers these credentials to every host, port and realm the client
			// contacts.
			httpClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials("admin", device
							.get_device_password()));
		} else {
			// This branch is taken when either temporary value is set, so if only one is set, the
			// other is passed as null.
			httpClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(device.getTempAccount(),
							device.getTempPassword()));
		}
		

		
		return httpClient;
	}

	/**
	 * Mirrors getHttpClient on the TLS client, with the same timeouts and the same choice of
	 * credentials.
	 */
	public static DefaultHttpClient getHttpsClient(Device device) {

		DefaultHttpClient httpsClient = getClient("https");
		HttpConnectionParams.setConnectionTimeout(httpsClient.getParams(), 6000);
		HttpConnectionParams.setSoTimeout(httpsClient.getParams(), 15000); 
		HttpConnectionParams.setStaleCheckingEnabled(httpsClient.getParams(), true);

		if (device.getTempAccount() == null
				&& device.getTempPassword() == null) {
			httpsClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials("admin", device
							.get_device_password()));
		} else {
			httpsClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(device.getTempAccount(),
							device.getTempPassword()));
		}
		
		return httpsClient;
	}
}
