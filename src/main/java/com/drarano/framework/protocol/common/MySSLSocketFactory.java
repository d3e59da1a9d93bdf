/*
 * Builds a TLS socket factory whose trust manager accepts a server only when its chain holds a
 * certificate matching one of two pinned certificates and a subject CN ending in one of the
 * expected domain suffixes. createSSLSocketFactory must run first: it stores the pinned
 * certificates in static fields, builds the trust manager and initializes sslContext, which every
 * createSocket overload then uses. Each created socket passes through enableProtocol, which turns
 * on extra protocol versions and cipher suites the socket supports but has not enabled. Problems
 * there reach the optional error listener instead of being thrown.
 */
package com.drarano.framework.protocol.common;

import com.drarano.framework.misc.log.L;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MySSLSocketFactory extends SocketFactory {
	/**
	 * Callback for enableProtocol; it receives which kind of required item the socket lacked.
	 */
	public interface IMySSLSocketErrorListener {
		void error(SSL_ERROR errorcode);
	}
	
	public enum SSL_ERROR {
		ERROR_PROTOCOL_NOT_SUPPORT,
		ERROR_CIPHER_NOT_SUPPORT
	}
	
	/**
	 * Optional; when null, enableProtocol skips the report and returns the socket as it was.
	 */
	IMySSLSocketErrorListener mListener;
	
	/**
	 * Stays null until createSSLSocketFactory runs; the createSocket overloads and getSslContext
	 * read it.
	 */
	SSLContext sslContext = null;
	/**
	 * Static, so every trust manager built by this class compares against the values from the most
	 * recent createSSLSocketFactory call.
	 */
	static Certificate mCert1;
	static Certificate mCert2;
	
	String TAG = "MySSLSocketFactory";
	
	public void setOnErrorListener(IMySSLSocketErrorListener listener) {
		mListener = listener;
	}
	
	/**
	 * Either certificate may be null and a null one is not tried, but when bCheckCert is true at
	 * least one must match for a check to pass.
	 */
	public SSLSocketFactory createSSLSocketFactory(final Certificate cert1,
			final Certificate cert2, final boolean bCheckCert) {
		mCert1 = cert1;
		mCert2 = cert2;
		X509TrustManager dlinkTrustManager = new X509TrustManager() {
			
			// Example: "CN=a.b.com, O=Org" with "CN" splits on commas, takes the part containing
			// CN, splits it on '=' and returns "a.b.com"; returns "" when no part contains the
			// type.
			private String getValByAttributeTypeFromIssuerDN(
					String ValueOfIssuerDN, String attributeType) {
				// get the value of one attribute (e.g. CN) from a comma-separated DN
				String[] list = ValueOfIssuerDN.split(",");
				for (String l : list) {
					if (l.contains(attributeType)) {
						String[] a = l.trim().split("=");
						if (a[1] != null)
							return a[1].trim();
					}
				}
				return "";
			}
			
			
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
			}
			
			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			
			@Override
			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
				/* Verify certificate */
				if (!bCheckCert) {
					return;
				}
				
				// The Exist flags record which pinned certificates were given; bCert1 and bCert2
				// record which one matched a chain entry.
				boolean bCert1Exist = false;
				boolean bCert2Exist = false;
				boolean bCert1 = false;
				boolean bCert2 = false;
				
				if (mCert1 != null) {
					bCert1Exist = true;
				}
				if (mCert2 != null) {
					bCert2Exist = true;
				}
				
				/* Cert 1 */
				if (bCert1Exist) {
					// An entry counts only if its public key equals the pinned key, it verifies
					// under that key and it is inside its validity dates; any exception from these
					// steps moves on to the next entry.
					for (X509Certificate cert : chain) {
						try {
							/* compare public key */
							if (mCert1.getPublicKey().equals(
									cert.getPublicKey())) {
								/* Verify certificate */
								cert.verify(mCert1.getPublicKey());
								/* Verify data validity */
								cert.checkValidity();
								bCert1 = true;
								L.d(TAG, "TrustManager", "c1 checkd");
								break;
							}
						} catch (Exception e) {
							// fail
							e.printStackTrace();
						}
					}
				}
				
				/* Cert 2 */
				if (!bCert1) {
					// The second pinned certificate is tried only when the first found no match.
					if (bCert2Exist) {
						for (X509Certificate cert : chain) {
							try {
								/* compare public key */
								if (mCert2.getPublicKey().equals(
										cert.getPublicKey())) {
									/* Verify certificate */
									cert.verify(mCert2.getPublicKey());
									/* Verify data validity */
									cert.checkValidity();
									bCert2 = true;
									L.d(TAG, "TrustManager", "c2 checkd");
									break;
								}
							} catch (Exception e) {
								// fail
								e.printStackTrace();
							}
						}
					}
				}
				
				/* Both failure */
				if (!bCert1) {
					// Reaching here with both flags false means no chain entry passed either
					// pinned check, so the handshake is rejected.
					if (!bCert2) {
						L.e(TAG, "TrustManager",
								"Certificate of server was different than expected signing certificate");
						throw new CertificateException(
								"Certificate of server was different than expected signing certificate");
					}
				}
				
				// check extension and expire data
				boolean bCnMatched = false;
				// Entries up to the first CN match must be inside their validity period, and the
				// loop stops at that match, so later entries are not date-checked here.
				for (int i = 0; i < chain.length; i++) {
					try {
						chain[i].checkValidity();
					} catch (CertificateExpiredException e) {
						L.e("MySSLSocketFactory", "checkServerTrusted", e.getMessage());
						throw new CertificateExpiredException(e.getMessage());
					} catch (CertificateNotYetValidException e) {
						L.e("MySSLSocketFactory", "checkServerTrusted", e.getMessage());
						throw new CertificateNotYetValidException(e.getMessage());
					}
					chain[i].getExtendedKeyUsage();
					chain[i].getSubjectDN();
					String CN = getValByAttributeTypeFromIssuerDN(chain[i]
							.getSubjectX500Principal().getName(), "CN");
					// Example: CN "x.y.com" splits into ["x","y","com"]; length 3 passes, and the
					// last two labels are compared with the first expected pair. The second branch
					// needs three trailing labels. A two-label CN such as "y.com" never matches.
					String[] CN_tmp = CN.split("\\.");
					if (CN_tmp.length > 2) {
						if (CN_tmp[CN_tmp.length - 1].equals("com")
								&& CN_tmp[CN_tmp.length - 2].equals("mydlink")) {
							bCnMatched = true;
							break;
						} else if (CN_tmp[CN_tmp.length - 1].equals("cn")
								&& CN_tmp[CN_tmp.length - 2].equals("net")
								&& CN_tmp[CN_tmp.length - 3].equals("mydlink")) {
							bCnMatched = true;
							break;
						}
					}
				}
				if (!bCnMatched) {
					throw new CertificateExpiredException("Certificate does not match.");
				}
			}
		};
		
		// The custom trust manager is the only one given; null key managers and null random mean
		// SSLContext.init uses the provider defaults.
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext
					.init(null, new TrustManager[] { dlinkTrustManager }, null);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return sslContext.getSocketFactory();
	}
	
	public SSLContext getSslContext() {
		return sslContext;
	}
	
	/**
	 * All four overloads follow one pattern: create through sslContext's factory, then try
	 * enableProtocol; if that throws, the socket comes back with its original settings.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException,
	UnknownHostException {
		SSLSocket s = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(host, port);
		try {
			s = enableProtocol(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException, UnknownHostException {
		SSLSocket s = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(host, port, localHost, localPort);
		try {
			s = enableProtocol(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket(
				address, port);
		try {
			s = enableProtocol(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		SSLSocket s = (SSLSocket) sslContext.getSocketFactory().createSocket(
				address, port, localAddress, localPort);
		try {
			s = enableProtocol(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Changes the given socket in place and returns that same object.
	 */
	private SSLSocket enableProtocol(SSLSocket sslsocket) throws Exception {
		if (sslsocket != null) {
			String[] protocol_wants2add = new String[] { "TLSv1.1", "TLSv1.2" };
			String[] cipher_wants2add = new String[] {
					"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
					"SSL_RSA_WITH_RC4_128_MD5"
			};
			
			List<String> protocol_supported_list = new ArrayList<String>(Arrays
					.asList(sslsocket.getSupportedProtocols()));
			List<String> cipher_supported_list = new ArrayList<String>(Arrays
					.asList(sslsocket.getSupportedCipherSuites()));
			List<String> protocol_enabled_list = new ArrayList<String>(Arrays
					.asList(sslsocket.getEnabledProtocols()));
			List<String> cipher_enabled_list = new ArrayList<String>(Arrays
					.asList(sslsocket.getEnabledCipherSuites()));
			List<String> protocol_add_list = new ArrayList<String>();
			List<String> cipher_add_list = new ArrayList<String>();
			
			// protocolcheck
			int protocolcount = 0;
			// The counter makes the listener fire and the socket return unchanged only when the
			// last listed protocol is unsupported. For example, if only TLSv1.1 is missing the
			// loop goes on, but if TLSv1.2 is missing it stops. The cipher loop below follows the
			// same rule.
			for (String protocol : protocol_wants2add) {
				protocolcount++;
				if (!protocol_supported_list.contains(protocol)) {
					if (protocolcount == protocol_wants2add.length) {
						if (mListener != null) {
							mListener.error(SSL_ERROR.ERROR_PROTOCOL_NOT_SUPPORT);
						}
						return sslsocket;
					}
				}
			}
			
			// cipher check
			int ciphercount = 0;
			for (String cipher : cipher_wants2add) {
				ciphercount++;
				if (!cipher_supported_list.contains(cipher)) {
					if (ciphercount == cipher_wants2add.length) {
						if (mListener != null) {
							mListener.error(SSL_ERROR.ERROR_CIPHER_NOT_SUPPORT);
						}
						return sslsocket;
					}
				}
			}
			
			// Only names that are supported and not yet enabled are added, so the enabled list
			// gets no duplicates and no unsupported name, which setEnabledProtocols would reject.
			for (int i = 0; i < protocol_wants2add.length; i++) {
				if (protocol_supported_list.contains(protocol_wants2add[i])) {
					if (!protocol_enabled_list.contains(protocol_wants2add[i])) {
						// support protocol but not enable
						protocol_add_list.add(protocol_wants2add[i]);
					}
				}
			}
			
			for (int i = 0; i < cipher_wants2add.length; i++) {
				if (cipher_supported_list.contains(cipher_wants2add[i])) {
					if (!cipher_enabled_list.contains(cipher_wants2add[i])) {
						cipher_add_list.add(cipher_wants2add[i]);
					}
				}
			}
			
			// Additions go after the existing enabled entries, so everything the socket already
			// had stays on.
			for (String protocol_add : protocol_add_list) {
				protocol_enabled_list.add(protocol_add);
			}
			
			for (String cipher_add : cipher_add_list) {
				cipher_enabled_list.add(cipher_add);
			}
			
			// Both setters replace the socket's whole enabled list, which is why the lists start
			// as copies of the current settings.
			sslsocket.setEnabledProtocols(protocol_enabled_list
					.toArray(new String[protocol_enabled_list.size()]));
			sslsocket.setEnabledCipherSuites(cipher_enabled_list
					.toArray(new String[cipher_enabled_list.size()]));
		}
		
		return sslsocket;
	}
}
