/*
 * Implements an HTTP/1.1 client directly over a socket. Setters fill in request headers, form
 * fields, multipart parts and a file path, and connect() then opens a plain, TLS or channel-backed
 * socket, writes the request line and headers, and streams any POST body. The response status line
 * and headers are parsed lazily on the first getter call, so connect() must run before
 * getResponseCode(), getHeaderField() or getResponseString(). Digest parameters and Authorization
 * values live in static maps shared by every instance, so a challenge answered once is replayed on
 * later requests to the same URL until clearCache().
 */
package com.drarano.framework.protocol.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class HttpEngine {
	/**
	 * Chunk size in bytes (4096) for file uploads and response reads.
	 */
	public static final int BUF_LENGTH = 1024 * 4;

	public static final String GET = "GET";
	public static final String POST = "POST";

	private static final String SEP = "--";

	public static final String REPORT = "multipart/report";
	public static final String MIXED = "multipart/mixed";
	public static final String DIGEST = "multipart/digest";
	public static final String APPLEDOUBLE = "multipart/appledouble";
	public static final String FORM_DATA = "multipart/form-data";
	public static final String RELATED = "multipart/related";
	public static final String ALTERNATIVE = "multipart/alternative";
	public static final String VOICE_MESSAGE = "multipart/voice-message";
	public static final String X_MIXED_REPLACE = "multipart/x-mixed-replace";
	public static final String PARALLEL = "multipart/parallel";
	public static final String HEADER_SET = "multipart/header-set";
	
	/**
	 * Keyed by the digest of the full URL string; genHeader() copies a stored value into every
	 * later request to exactly that URL, from any instance.
	 */
	private static HashMap<String, String> mAuthCache = new HashMap<String, String>();
	/**
	 * Holds the parameters parsed from the last WWW-Authenticate header (realm, nonce, qop,
	 * algorithm and so on) plus a generated cnonce, keyed by bare parameter name and shared by all
	 * instances.
	 */
	private static HashMap<String, String> mHttpDigest = new HashMap<String, String>();
	
	private static final String DISPOSITION = "Content-Disposition: form-data; name=\"";

	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;
	public static final int DEFAULT_TIME_OUT = 10000;
	
	/**
	 * Upper bound in characters on the response head that parseHeader() collects; the line that
	 * crosses the bound is still kept whole.
	 */
	public static final int MAX_HEADER_LENGTH = 8192;

	private int _connect_timeout = DEFAULT_TIME_OUT;
	private int _read_timeout = DEFAULT_TIME_OUT;
	
	private String _url;
	private String _host;
	private String _path;
	private int _port;

	private static final int HTTP = 0;
	private static final int HTTPS = 1;
	private int _protocal;

	private List<HTTP_ARGS> _header = new ArrayList<HTTP_ARGS>();
	private Map<String, String> _rspHeader = new HashMap<String, String>();

	private String _rspMessage;
	private String _rspRawHeader;

	private boolean _running;

	private Socket _socket;
	private InputStream _in;
	private OutputStream _out;
	
	/**
	 * Written after "--" to open each part and after "Content-Type ...; boundary=" in the header;
	 * the closing delimiter adds "--" after it.
	 */
	private String _boundary = "HTTP_ENGINE_MULTIPART_BOUNDARY";
	/**
	 * A non-null value switches a POST from a url-encoded form to a multipart body in connect().
	 */
	private String _fileName;
	private HashMap<String, String> _multiPart = new HashMap<String, String>();
	private Map<String, String> _post = new HashMap<String, String>();
	
	private HttpListener _listener;
	private int _code = -1;
	/**
	 * Set once parseHeader() has consumed a response head; reset() clears it so the next getter
	 * reads a new one.
	 */
	private boolean _readheader = false;
	/**
	 * Only matters for plain HTTP: when false the socket comes from a SocketChannel, so
	 * getChannel() is non-null; HTTPS always uses an SSL socket.
	 */
	private boolean _blockingMode;

	private String _mimeType = "video/mp4";
	private String _subtype = FORM_DATA;
	
	private String _method = GET;
	
	/**
	 * Raw parts written before the file in a multipart/related body; only the boundary line is
	 * prepended, so each array must carry its own part headers and blank line.
	 */
	private List<byte[]> _related = new ArrayList<byte[]>();

	/**
	 * Default headers go in insertion order, which is the order genHeader() writes them; _host is
	 * still null here, so Host stays null until connect() overwrites it.
	 */
	public HttpEngine() {
		setRequestProperty("Accept", "text/html, application/xhtml+xml, */*");
		setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
		setRequestProperty("Host", _host);
		setRequestProperty("Cache-Control", "no-cache");
		setRequestProperty("Connection", "close");
	}

	public void setBlockingMode(boolean en) {
		_blockingMode = en;
	}

	public void setSubtype(String subtype) {
		_subtype = subtype;
	}

	public String getSubtype() {
		return _subtype;
	}

	public void setHttpListener(HttpListener listenr) {
		_listener = listenr;
	}

	public void setRequestMethod(String m) {
		_method = m;
	}

	/**
	 * Non-null only when connect() built the socket from a SocketChannel, that is plain HTTP with
	 * blocking mode off.
	 */
	public SocketChannel getChannel() {
		return _socket.getChannel();
	}

	/**
	 * The status line and headers are consumed first, so the returned stream starts at the body.
	 */
	public InputStream getInputStream() throws IOException {
		parseHeader();
		return _socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return _socket.getOutputStream();
	}

	public void setConnectTimeout(int msecc) {
		_connect_timeout = msecc;
	}

	public void setReadTimeout(int msecc) {
		_read_timeout = msecc;
	}

	/**
	 * genHeader() replaces this value if the digest cache holds an Authorization for the same URL.
	 */
	public void setBasicAuth(String user, String password) {
		setRequestProperty("Authorization", "Basic " + Base64.encode(user + ":" + password));
	}

	public static void clearCache() {
		mAuthCache.clear();
		mHttpDigest.clear();
	}

	/**
	 * Requires a response already read: the 401 challenge's parameters go into mHttpDigest and a
	 * Digest header is built for a new request. A comma is appended so the lazy pattern also
	 * catches the last pair; e.g. Digest realm="r", nonce="n" stores realm→r and nonce→n with
	 * quotes stripped, and every value ends at its first comma.
	 */
	public void setHttpDigestAuth(String user, String password) {
		String realm;

		String authenticate = getHeaderField("WWW-Authenticate");
		if (null != authenticate) {
			authenticate += ",";
			String pattern = "(\\w*?)=(.*?),";
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(authenticate);
			while (m.find()) {
				if (null != m.group(1)) {
					realm = m.group(1);
					String value = m.group(2);
					if (null != value) {
						value = value.replaceAll("\"", "");
					}
					mHttpDigest.put(getCacheKey(realm), value);
				}
			}
		}

		String uri = _path;
		realm = mHttpDigest.get(getCacheKey("realm"));
		String cnonce;
		// Generated once and reused for every later digest until clearCache().
		if (mHttpDigest.get(getCacheKey("cnonce")) == null) {
			cnonce = Utils.getRandomHexString(16);
			mHttpDigest.put(getCacheKey("cnonce"), cnonce);
		} else {
			cnonce = mHttpDigest.get(getCacheKey("cnonce"));
		}

		String nonce = mHttpDigest.get(getCacheKey("nonce"));
		String algorithm = mHttpDigest.get(getCacheKey("algorithm"));

		// nc is fixed by method rather than counted: 00000001 for GET and other methods, 00000002
		// for POST.
		String nc = "00000001";
		if (POST.equalsIgnoreCase(_method)) {
			nc = "00000002";
		}

		String qop = mHttpDigest.get(getCacheKey("qop"));

		String md5A2 = Utils.getDigest(_method + ":" + _path);

		String a1 = user + ":" + realm + ":" + password;
		String md5A1 = Utils.getDigest(a1);

		// response = digest(HA1:nonce:nc:cnonce:qop:HA2), with HA1 = digest(user:realm:password)
		// and HA2 = digest(method:path).
		String response = md5A1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + md5A2;
		String responseMD5 = Utils.getDigest(response);

		String proxy_authorizaion = "Digest username=\"" + user + "\",";
		proxy_authorizaion += "realm=\"" + realm + "\",";
		proxy_authorizaion += "nonce=\"" + nonce + "\",";
		proxy_authorizaion += "uri=\"" + uri + "\",";
		proxy_authorizaion += "cnonce=\"" + cnonce + "\",";
		proxy_authorizaion += "nc=" + nc + ",";
		proxy_authorizaion += "algorithm=" + (algorithm == null ? "MD5" : algorithm) + ",";
		proxy_authorizaion += "response=\"" + responseMD5 + "\",";
		proxy_authorizaion += "qop=\"" + qop + "\"";

		setRequestProperty("Authorization", proxy_authorizaion);
		// Cached under the URL digest so genHeader() reapplies this header on later connects to
		// the same URL.
		mAuthCache.put(Utils.getDigest(_url), proxy_authorizaion);
	}

	public void setMIMEType(String type) {
		_mimeType = type;
	}

	public String getMIMEType() {
		return _mimeType;
	}

	/**
	 * Case-insensitive lookup by name; returns the first match, or null.
	 */
	public String getRequestProperty(String key) {
		for (int i = 0; i < _header.size(); i++) {
			HTTP_ARGS arg = _header.get(i);
			if (arg.isEquals(key)) {
				return arg.getValue();
			}
		}

		return null;
	}

	/**
	 * An existing header is updated in place, keeping its position and original name spelling;
	 * otherwise it is appended at the end.
	 */
	public void setRequestProperty(String key, String value) {
		for (int i = 0; i < _header.size(); i++) {
			HTTP_ARGS arg = _header.get(i);
			if (arg.isEquals(key)) {
				arg.setValue(value);
				return;
			}
		}

		HTTP_ARGS arg = new HTTP_ARGS(key, value);
		_header.add(arg);
	}

	/**
	 * Removes only the first case-insensitive match; if nothing matches, the list is left
	 * unchanged.
	 */
	public void removeRequestProperty(String key) {
		HTTP_ARGS arg = null;
		for (int i = 0; i < _header.size(); i++) {
			HTTP_ARGS item = _header.get(i);
			if (item.isEquals(key)) {
				arg = item;
				break;
			}
		}
		
		_header.remove(arg);
	}

	/**
	 * Stores the URL parts without connecting; a malformed URL is printed and leaves the earlier
	 * values in place.
	 */
	public void setURL(String url) {
		try {
			URL url_t = new URL(url);
			_url = url;
			_host = url_t.getHost();
			_path = url_t.getFile();
			_port = url_t.getPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void connect() throws UnknownHostException, IOException, NoSuchAlgorithmException, KeyManagementException {
		connect(_url);
	}

	/**
	 * Parses the URL again, so setURL() only matters when connect() is called without arguments.
	 */
	public void connect(String url) throws UnknownHostException, IOException, NoSuchAlgorithmException, KeyManagementException {
		URL url_t = new URL(url);
		_url = url;

		_host = url_t.getHost();
		_path = url_t.getFile();
		_port = url_t.getPort();

		String protocal = url_t.getProtocol();
		// A scheme other than http or https keeps the previous _protocal, which is HTTP (0) for a
		// new instance.
		if (protocal.equalsIgnoreCase("http")) {
			_protocal = HTTP;
		} else if (protocal.equalsIgnoreCase("https")) {
			_protocal = HTTPS;
		}

		if (_port == -1) {
			if (_protocal == HTTP) {
				_port = DEFAULT_HTTP_PORT;
			} else if (_protocal == HTTPS) {
				_port = DEFAULT_HTTPS_PORT;
			}
		}

		if (null == _path || _path.length() == 0) {
			_path = "/";
		}

		// Content-Type and Content-Length must be settled before genHeader() runs, so the body
		// size is computed up front.
		if (_method.equalsIgnoreCase(POST)) {
			if (null != _fileName) {
				setRequestProperty("Content-Type", _subtype + "; charset=utf-8; boundary=" + _boundary);
				long len = 0;
				if (_subtype.equalsIgnoreCase(FORM_DATA)) {
					len = calcFormdataLength();
				} else if (_subtype.equalsIgnoreCase(RELATED)) {
					len = calcRelatedLength();
				}
				
				// A subtype other than form-data or related gives length 0 and no Content-Length,
				// yet sendRelated() still writes a body below.
				if (len > 0) {
					setRequestProperty("Content-Length", Long.toString(len));
				}
			} else {				
				// A caller-set Content-Type skips the generated Content-Length; the body is then
				// written only if that type is exactly application/x-www-form-urlencoded.
				if (null == getRequestProperty("Content-Type")) {				
					String postBody = genPostBody();
					if (null != postBody && postBody.length() > 0) {
						setContentLength(postBody.getBytes("utf-8").length);
					}
					
					setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
			}
		}
		
		if (_blockingMode || (_protocal != HTTP)) {
			if (_protocal == HTTP) {
				_socket = new Socket();
				InetSocketAddress addr = new InetSocketAddress(_host, _port);
				_socket.connect(addr, _connect_timeout);
			} else if (_protocal == HTTPS) {
				SSLContext sc = SSLContext.getInstance("TLS");
				// Null key and trust managers make the SSLContext use the platform defaults.
				sc.init(null, null, new SecureRandom());
				_socket = sc.getSocketFactory().createSocket();
				InetSocketAddress addr = new InetSocketAddress(_host, _port);
				_socket.connect(addr, _connect_timeout);
			}
		} else {
			SocketChannel sc = SocketChannel.open();
			sc.configureBlocking(true);
			_socket = sc.socket();
			InetSocketAddress addr = new InetSocketAddress(_host, _port);
			_socket.connect(addr, _connect_timeout);
		}

		// Zero or negative leaves the socket's own read timeout in place.
		if (_read_timeout > 0) {
			_socket.setSoTimeout(_read_timeout);
		}
		// An SSLSocket does not check the host name itself, so after the handshake the session is
		// checked with the default HttpsURLConnection verifier and the socket is closed on
		// mismatch.
		if (_socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) _socket;
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(_host, ssl.getSession())) {
				_socket.close();
				throw new SSLPeerUnverifiedException("Hostname " + _host + " not verified");
			}
		}
		// Set only now because _host is known only after the URL has been parsed.
		setRequestProperty("Host", _host);

		_in = _socket.getInputStream();
		_out = _socket.getOutputStream();

		String head = genHeader();
		if (null != head) {
			_out.write(head.getBytes("utf-8"));
		}

		if (_method.equalsIgnoreCase(POST)) {
			if (null != _fileName) {
				if (_subtype.equalsIgnoreCase(FORM_DATA)) {
					sendFormdata();
				} else {
					sendRelated();
				}
			} else {
				String cType = getRequestProperty("Content-Type");
				if (null != cType && cType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
					String form = genPostBody();
					_out.write(form.getBytes("utf-8"));
					_out.flush();
				}
			}
		}
	}

	/**
	 * Clears the header-read flag so the next getter parses a new response head, and makes an
	 * upload loop stop after its current chunk; entries already in _rspHeader stay until
	 * overwritten key by key.
	 */
	public void reset() {
		_running = false;
		_readheader = false;
	}

	public void close() {
		reset();

		try {
			if (null != _in) {
				_in.close();
			}

			if (null != _out) {
				_out.close();
			}

			if (null != _socket) {
				_socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A cached Authorization for this URL overrides any value already set, and headers with an
	 * empty value are skipped. No CRLF follows the last header itself, so the final \r\n\r\n both
	 * ends that header and adds the blank line.
	 */
	private String genHeader() {
		String authorizaion = mAuthCache.get(Utils.getDigest(_url));
		if (null != authorizaion) {
			setRequestProperty("Authorization", authorizaion);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(_method);
		sb.append(" ");
		sb.append(_path + " ");
		sb.append("HTTP/1.1");
		sb.append("\r\n");

		Iterator<HTTP_ARGS> it = _header.iterator();
		while (it.hasNext()) {
			HTTP_ARGS arg = it.next();
			if (!arg.getValue().equals("")) {
				sb.append(arg.getName());
				sb.append(": ");
				sb.append(arg.getValue());
				if(it.hasNext()){
					sb.append("\r\n");
				}
			}
		}
		sb.append("\r\n\r\n");

		return sb.toString();
	}

	/**
	 * True when the first count bytes of buf end with CR LF CR LF, the blank line that ends an
	 * HTTP head; fewer than 4 bytes cannot hold it.
	 */
	private boolean hasHTTPHeader(ByteBuffer buf, int count) {
		if (count < 4) {
			return false;
		}

		return buf.get(count - 4) == 0x0D && buf.get(count - 3) == 0x0A && buf.get(count - 2) == 0x0D && buf.get(count - 1) == 0x0A;
	}
	
	/**
	 * Runs once per response: lines are read until the blank line, end of stream or
	 * MAX_HEADER_LENGTH characters, and each is stored with CRLF appended.
	 */
	private void parseHeader() throws IOException {
		if (!_readheader && null != _in) {
			StringBuilder sb = new StringBuilder();
			DataInputStream dis = new DataInputStream(_in);
			String line = null;
			do {
				line = dis.readLine();
				if (null == line) {
					break;
				} else {
					sb.append(line + "\r\n");
				}
			} while (sb.length() < MAX_HEADER_LENGTH && !"".equals(line));

			_rspRawHeader = sb.toString();
			String header[] = _rspRawHeader.split("\r\n");
			// e.g. "HTTP/1.1 200 OK" splits into three words, giving code 200 and message "OK";
			// only the first word of a longer reason phrase is kept. A line with fewer than three
			// words leaves the code and header map as they were (-1 on a first response).
			String t[] = header[0].split(" ");
			_readheader = true;
			if (null == t || t.length < 3) {
				return;
			}

			_code = Integer.parseInt(t[1]);
			_rspMessage = t[2];
			int len = header.length;
			for (int i = 1; i < len; i++) {
				// Only lines containing exactly one ": " are stored, and names keep the server's
				// spelling as case-sensitive map keys.
				String argPair[] = header[i].split(": ");
				if (argPair.length == 2) {
					_rspHeader.put(argPair[0], argPair[1]);
				}
			}
		}
	}

	/**
	 * Each getter triggers parseHeader(); an I/O failure is printed and the last parsed or default
	 * value is returned.
	 */
	public int getResponseCode() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _code;
	}

	public String getRawHeader() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _rspRawHeader;
	}

	/**
	 * Returns -1 when the header is absent or empty; a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getContentLength() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String key = _rspHeader.get("Content-Length");
		if (key == null || "".equals(key)) {
			return -1;
		}

		return Integer.parseInt(_rspHeader.get("Content-Length"));
	}

	public String getHeaderField(String key) {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _rspHeader.get(key);
	}

	public String getResponseMessage() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return _rspMessage;
	}

	public void setContentLength(long len) {
		setRequestProperty("Content-Length", Long.toString(len));
	}
	
	public void setFilePart(String filePath) {
		_fileName = filePath;
	}
	
	public void setStringPart(String k, String v) {
		_multiPart.put(k, v);
	}
	
	/**
	 * Each text field becomes --boundary CRLF, a Content-Disposition line naming the key, a blank
	 * line, the value and CRLF, in HashMap order.
	 */
	private String genStringPart() {
		StringBuilder sb = new StringBuilder();
		Set<Entry<String, String>> it = _multiPart.entrySet();
		for (Entry<String, String> entry : it) {
			sb.append(SEP + _boundary + "\r\n");
			sb.append(DISPOSITION);
			sb.append(entry.getKey());
			sb.append("\"\r\n\r\n");
			sb.append(entry.getValue());
			sb.append("\r\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * The filename sent is the whole path given to setFilePart(), and the part type is _mimeType.
	 */
	private String genFilePartHead() {
		String head = SEP + _boundary + "\r\n";		
		String disposition = "filename=\"" + _fileName + "\"\r\n";		
		String cType = "Content-Type: " + _mimeType;
		
		StringBuilder sb = new StringBuilder();
		sb.append(head);
		sb.append("Content-Disposition: form-data; name=\"file\"; ");
		sb.append(disposition);
		sb.append(cType);
		sb.append("\r\n\r\n");
		
		return sb.toString();
	}
	
	private String genStringPartEnd() {
		return SEP + _boundary + SEP + "\r\n";
	}
	
	private long getFileLength() throws IOException {
		RandomAccessFile accessFile = new RandomAccessFile(_fileName, "r");			
		long size = accessFile.getChannel().size();
		accessFile.close();
		
		return size;
	}
	
	/**
	 * Sum of text parts + file part head + closing delimiter + file size + 2 for the CRLF written
	 * after the file data, matching what sendFormdata() writes. String sizes use getBytes()
	 * without a charset.
	 */
	private long calcFormdataLength() throws IOException {
		String stringPart = genStringPart();
		String start = genFilePartHead();
		String end = genStringPartEnd();
		
		long size = 0;
		size += stringPart.getBytes().length;
		size += start.getBytes().length;
		size += end.getBytes().length;
		size += getFileLength();
		size += 2;
		
		return size;
	}
	
	/**
	 * Writes each raw part after a boundary line, then the file part with a fixed video/mp4 type
	 * and binary transfer encoding, a CRLF and the closing delimiter; the final progress reported
	 * is 99.
	 */
	private void sendRelated() throws IOException {
		long totalLength = 0;
		String len = getRequestProperty("Content-Length");
		if (null != len) {
			totalLength = Long.parseLong(len);
		}
		
		long pos = 0;
		Iterator<byte[]> iterator = _related.iterator();
		String spePart = SEP + _boundary + "\r\n";
		while (iterator.hasNext()) {
			byte[] dat = iterator.next();
			_out.write(spePart.getBytes("utf-8"));
			_out.write(dat);
			
			pos += spePart.length() + dat.length;
		}
		
		if (null != _listener) {
			_listener.onProgress((int) (pos * 100 / totalLength));
		}
		
		try {			
			RandomAccessFile accessFile = new RandomAccessFile(_fileName, "r");		
			byte[] buf = new byte[BUF_LENGTH];			
			_out.write(spePart.getBytes("utf-8"));
			String contentType = "Content-Type: video/mp4\r\n";
			_out.write(contentType.getBytes("utf-8"));
			String cTransfer = "Content-Transfer-Encoding: binary\r\n\r\n";
			_out.write(cTransfer.getBytes("utf-8"));
			_out.flush();
			
			_running = true;
			while (true) {
				int ret = accessFile.read(buf, 0, BUF_LENGTH);
				if (-1 == ret) {
					break;
				}
				
				_out.write(buf, 0, ret);
				_out.flush();
				
				pos += ret;
				if (null != _listener) {
					_listener.onProgress((int) ((pos - 1) * 100 / totalLength));
				}
				
				// Checked after each chunk so reset() from another thread ends the upload early;
				// the CRLF and closing delimiter are still written.
				if (!_running) {
					break;
				}
			}
			
			accessFile.close();
			String rn = "\r\n";
			_out.write(rn.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		_out.write(genStringPartEnd().getBytes());
		_out.flush();
		
		if (null != _listener) {
			_listener.onProgress(99);
		}
	}
	
	/**
	 * Progress is bytes written times 100 over Content-Length, e.g. 2048 of 8192 reports 25, and
	 * 100 once the closing delimiter is flushed.
	 */
	private void sendFormdata() throws IOException {
		long totalLength = 0;
		String len = getRequestProperty("Content-Length");
		if (null != len) {
			totalLength = Long.parseLong(len);
		}
		
		long pos = 0;
		String stringPart = genStringPart();
		String start = genFilePartHead();

		_out.write(stringPart.getBytes("utf-8"));
		_out.write(start.getBytes("utf-8"));

		pos += stringPart.length() + start.length();
		if (null != _listener) {
			_listener.onProgress((int) (pos * 100 / totalLength));
		}
		
		try {			
			RandomAccessFile accessFile = new RandomAccessFile(_fileName, "r");			
			byte[] buf = new byte[BUF_LENGTH];
			
			_running = true;
			while (true) {
				int ret = accessFile.read(buf, 0, BUF_LENGTH);
				if (-1 == ret) {
					break;
				}
				
				_out.write(buf, 0, ret);
				_out.flush();
				
				pos += ret;
				if (null != _listener) {
					_listener.onProgress((int) (pos * 100 / totalLength));
				}
				
				if (!_running) {
					break;
				}
			}
			
			accessFile.close();
			String rn = "\r\n";
			_out.write(rn.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String end = genStringPartEnd();
		_out.write(end.getBytes("utf-8"));		
		_out.flush();
		
		if (null != _listener) {
			_listener.onProgress(100);
		}
	}

	/**
	 * Reads until Content-Length bytes are collected, the stream ends or a read timeout throws;
	 * without a length it depends on the server closing, which Connection: close requests. Bytes
	 * are decoded with the platform default charset.
	 */
	public String getResponseString() throws IOException {
		InputStream is = getInputStream();
		
		parseHeader();
		long total = getContentLength();
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		byte[] buf = new byte[BUF_LENGTH];
		while (true) {
			int ret = is.read(buf);
			if (ret > 0) {
				bos.write(buf, 0, ret);
				if (total != -1 && bos.size() >= total) {
					break;
				}
			} else {
				break;
			}
		}
		
		return new String(bos.toByteArray());
	}
	
	public void addFormArgs(String k, String v) {
		_post.put(k, v);
	}
	
	/**
	 * Joins pairs as key=value with &, e.g. a=1&b=2, in HashMap order; keys and values are written
	 * as given, with no URL encoding.
	 */
	private String genPostBody() {		
		StringBuilder sb = new StringBuilder();
		Iterator<Entry<String, String>> it = _post.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
			if (it.hasNext()) {
				sb.append("&");
			}
		}
				
		return sb.toString();
	}
	
	/**
	 * Mirrors sendRelated(): boundary line plus data per raw part, then the file part's boundary
	 * and two header lines, the closing delimiter, the file and 2 for its CRLF. String lengths are
	 * counted in chars, which equal bytes only for ASCII text.
	 */
	private long calcRelatedLength() throws IOException {
		long size = 0;
		Iterator<byte[]> iterator = _related.iterator();
		String spePart = SEP + _boundary + "\r\n";
		while (iterator.hasNext()) {
			byte[] dat = iterator.next();
			size += spePart.length() + dat.length;
		}
		
		size += spePart.length();
		size += "Content-Type: video/mp4\r\n".length();
		size += "Content-Transfer-Encoding: binary\r\n\r\n".length();
		size += genStringPartEnd().length();
		size += getFileLength();
		size += 2;
		
		return size;
	}
	
	/**
	 * Parts are sent in insertion order.
	 */
	public void addRelatedPart(byte[] data) {
		_related.add(data);
	}
	
	/**
	 * One request header; names compare case-insensitively and a null key never matches.
	 */
	private class HTTP_ARGS {		
		private String _name;
		private String _value;

		public HTTP_ARGS(String k, String v) {
			_name = k;
			_value = v;
		}

		public void setName(String name) {
			_name = name;
		}

		public void setValue(String value) {
			_value = value;
		}

		public String getName() {
			return _name;
		}

		public String getValue() {
			return _value;
		}

		public boolean isEquals(String k) {
			if (null == k) {
				return false;
			}

			return _name.equalsIgnoreCase(k);
		}	
	}

	/**
	 * Returns the name unchanged, so digest parameters from any server share one key space.
	 */
	private String getCacheKey(String type) {
		return type;
	}

	/**
	 * Receives upload progress as a whole percent from sendFormdata() and sendRelated(), on the
	 * thread running connect().
	 */
	public interface HttpListener {
		public void onProgress(int value);
	}
}
