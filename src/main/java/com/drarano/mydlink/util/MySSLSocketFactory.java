/*
 * Subclass of the Apache SSLSocketFactory whose two createSocket methods are served by its own TLS
 * context rather than by the truststore given to the constructor. That context holds one
 * X509TrustManager whose check methods are empty, so the sockets it creates complete handshakes
 * whatever certificate the server sends.
 */
package com.drarano.mydlink.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory for HttpClientHelper's https client: its sockets accept every server
 * certificate (the caller also turns host name checks off).
 */
class MySSLSocketFactory extends SSLSocketFactory {
	/**
	 * Created during construction; getInstance can throw NoSuchAlgorithmException, which is why
	 * the constructor declares it.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// A trust manager rejects a chain only by throwing, and both check methods return without
		// throwing, so every chain passes.
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};
		// Null key managers and a null random source make the context take the installed
		// providers' defaults for those.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		// Layers TLS over an already open socket; autoClose decides whether closing the TLS socket
		// also closes the one beneath it.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket, which the caller connects itself.
		return sslContext.getSocketFactory().createSocket();
	}
}
