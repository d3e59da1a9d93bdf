/*
 * Builds HTTP/1.1 GET and POST requests by hand and sends them over a raw socket, which is plain,
 * channel-backed or TLS, then parses the response header lazily. A caller sets the URL, method,
 * headers, auth, form arguments or multipart parts, then calls connect. connect fills in
 * Content-Type and Content-Length, opens the socket, writes the header built by genHeader, and
 * writes the body through sendFormdata, sendRelated or genPostBody. Each response accessor calls
 * parseHeader first; it reads the header once and fills _code, _rspMessage and _rspHeader. Digest
 * parameters and per-URL Authorization values live in static maps that every instance shares until
 * clearCache.
 */
package com.drarano.mydlink.util;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Simple HTTP GET / POST engine working on plain sockets.
 */
public class HttpEngine {

    /**
     * GET request
     */
    public static final String GET = "GET";
    /**
     * POST request
     */
    public static final String POST = "POST";

    /**
     *  Listener for progress update of file upload.
     */
    public interface HttpListener{
        /**
         * Receives a percentage computed from bytes written so far divided by the Content-Length
         * request header; sendFormdata finishes with 100 and sendRelated with 99.
         */
        public void onProgress(int percent);
    }

    public static final int DEFAULT_HTTP_PORT = 80;
    public static final int DEFAULT_HTTPS_PORT = 443;
    /**
     * Prefix for every boundary line; the closing delimiter is SEP + boundary + SEP.
     */
    private static final String SEP = "--";
    /**
     * Chunk size for reading the upload file and the response body.
     */
    public static final int BUF_LENGTH = 4096;
    /**
     * Values stored in _protocal to pick the socket type and the default port.
     */
    private static final int HTTP = 0;
    private static final int HTTPS = 1;
    /** 10s in milliseconds */
    public static final int DEFAULT_TIME_OUT = 10 * 1000;
    /** Upper bound for the length of the response header that is read. */
    public static final int MAX_HEADER_LENGTH = 8192;
    /**
     * Multipart subtypes.
     */
    public static final String MIXED = "multipart/mixed";
    public static final String VOICE_MESSAGE = "multipart/voice-message";
    public static final String X_MIXED_REPLACE = "multipart/x-mixed-replace";
    /**
     * connect computes Content-Length only for FORM_DATA and RELATED; any other subtype with a
     * file is sent through sendRelated without a Content-Length header.
     */
    public static final String FORM_DATA = "multipart/form-data";
    public static final String ALTERNATIVE = "multipart/alternative";
    public static final String DIGEST = "multipart/digest";
    public static final String RELATED = "multipart/related";
    public static final String PARALLEL = "multipart/parallel";
    public static final String REPORT = "multipart/report";
    public static final String HEADER_SET = "multipart/header-set";
    public static final String APPLEDOUBLE = "multipart/appledouble";

    /**
     * One request header as a name/value pair; the pairs are kept in a list so headers are written
     * in insertion order.
     */
    private class HTTP_ARGS{

        private String _name;
        private String _value;

        public HTTP_ARGS(String name, String value){
            _name = name;
            _value = value;
        }

        public void setName(String name){
            _name = name;
        }

        public void setValue(String value){
            _value = value;
        }

        public String getName(){
            return _name;
        }

        public String getValue(){
            return _value;
        }

        /**
         * Case-insensitive name match that returns false for null, so "host" and "Host" address
         * the same header.
         */
        public boolean isEquals(String name){
            if(name == null) {
                return false;
            }
            return _name.equalsIgnoreCase(name);
        }
    }

    /**
     * Static map keyed by Utils.getDigest(_url) holding the last Digest Authorization value built
     * for that URL; genHeader reattaches it, even on a new instance.
     */
    private static HashMap<String, String> mAuthCache = new HashMap<String, String>();
    /**
     * Static map of parameters parsed from WWW-Authenticate plus the generated cnonce, shared by
     * all instances and all hosts.
     */
    private static HashMap<String, String> mHttpDigest = new HashMap<String, String>();


    /**
     * Both timeouts are in milliseconds; the read timeout is applied only when greater than zero.
     */
    private int _connect_timeout = DEFAULT_TIME_OUT;
    private int _read_timeout = DEFAULT_TIME_OUT;

    private List<HTTP_ARGS> _header = new ArrayList<HTTP_ARGS>(); 
    /**
     * Response fields keyed exactly as the server spelled the name, so lookups are case-sensitive.
     */
    private Map<String, String> _rspHeader = new HashMap<String, String>();

    /**
     * Holds HTTP or HTTPS; for any other scheme connect leaves it unchanged, which is HTTP (0) on
     * a fresh instance.
     */
    private int _protocal;
    private String _rspRawHeader;
    private int _port;
    private String _host;
    private String _path;
    private String _url;
    private String _rspMessage;

    /**
     * Appears in the Content-Type header and in every part separator line.
     */
    private String _boundary = "HTTP_ENGINE_MULTIPART_BOUNDARY";
    private String _fileName;
    private HashMap<String, String> _multiPart = new HashMap<String, String>();
    private Map<String, String> _post = new HashMap<String, String>();
    /**
     * Raw byte parts, each written verbatim after a separator line, so any part headers have to be
     * inside the bytes themselves.
     */
    private List<byte[]> _related = new ArrayList<byte[]>();

    /**
     * Stays -1 until a status line with at least three space-separated fields has been parsed.
     */
    private int _code = -1;
    /**
     * Makes parseHeader run only once per response; reset clears it.
     */
    private boolean _readheader = false;
    /**
     * Set to true when file streaming starts; reset clears it, so the upload loop stops after the
     * current chunk.
     */
    private boolean _running;
    private String _mimeType = "video/mp4";
    private String _subtype = FORM_DATA;
    private String _method = GET;
    private Socket _socket;
    private InputStream _in;
    private OutputStream _out;

    /**
     * When false (the default) and the scheme is HTTP, connect opens a SocketChannel-backed socket
     * so getChannel returns a channel; the other paths create sockets whose getChannel returns
     * null.
     */
    private boolean _blockingMode;

    private HttpListener _listener;

    /**
     * Host is added with a null value here, which fixes it as the third header; connect overwrites
     * it with the real host before genHeader runs.
     */
    public HttpEngine(){
        setRequestProperty("Accept", "text/html, application/xhtml+xml, */*");
        setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
        setRequestProperty("Host", _host);
        setRequestProperty("Cache-Control", "no-cache");
        setRequestProperty("Connection", "close");
    }

    /**
     * 设定阻塞模式
     * @param blockingMode true-阻塞模式 false-非阻塞模式
     */
    public void setBlockingMode(boolean blockingMode){
        _blockingMode = blockingMode;
    }

    /**
     * 设定submime类型
     * @see #ALTERNATIVE, #DIGEST, #FORM_DATA, #MIXED, #RELATED,
     * #PARALLEL, #REPORT, #X_MIXED_REPLACE, #VOICE_MESSAGE,
     * #HEADER_SET, #APPLEDOUBLE
     */
    public void setSubtype(String subtype){
        _subtype = subtype;
    }

    /**
     * 获取submime类型
     * @see #ALTERNATIVE, #DIGEST, #FORM_DATA, #MIXED, #RELATED,
     * #PARALLEL, #REPORT, #X_MIXED_REPLACE, #VOICE_MESSAGE,
     * #HEADER_SET, #APPLEDOUBLE
     */
    public String getSubtype(){
        return _subtype;
    }

    /**
     * 设定监听器
     * @param listener 监听器
     */
    public void setHttpListener(HttpListener listener){
        _listener = listener;
    }

    /**
     * 设定HTTP请求方法
     * include #GET #POST
     * @param method HTTP请求方法
     */
    public void setRequestMethod(String method){
        //设定请求方法
        _method = method;
    }

    /**
     * 获取Socket通道
     * 该函数仅用于非阻塞模式
     * @see #connect(String url)
     * @see #setBlockingMode(boolean blockingMode)
     */
    public SocketChannel getChannel(){
        // Non-null only after connect has taken the non-blocking HTTP path.
        return _socket.getChannel();
    }

    /**
     * 获取输入流
     */
    public InputStream getInputStream() throws IOException{
        // Parses the response header first, so the returned stream starts at the body.
        parseHeader();
        return _socket.getInputStream();
    }

    /**
     * 获取输出流
     * @see #setMIMEType(String mimeType)
     * @see #setContentLength(long length))
     */
    public OutputStream getOutputStream() throws IOException{
        // connect has already written the request header (and any generated body) by the time a
        // caller gets this stream.
        return _socket.getOutputStream();
    }

    /** 
     * Sets the default connect timeout value for every socket connection.
     */
    public void setConnectTimeout(int timeout){
        _connect_timeout = timeout;
    }

    /** 
     * Sets the default read timeout value for every socket connection.
     */
    public void setReadTimeout(int timeout){

        _read_timeout = timeout;
    }

    /**
     * Basic authentication
     */
    public void setBasicAuth(String user, String password){
        // Builds "user:password" and stores it Base64-encoded as Authorization; genHeader replaces
        // it if mAuthCache holds a value for the same URL.
        String auth = user + ":" + password;
        String b64 = Base64.encode(auth);
        setRequestProperty("Authorization", "Basic " + b64);
    }

    /**
     * Affects every instance, because both maps are static.
     */
    public static void clearCache(){
        mAuthCache.clear();
        mHttpDigest.clear();
    }

    /**
     * Reads WWW-Authenticate from the current response, which triggers parseHeader, so it belongs
     * after a challenge has been received and before the next connect. The resulting header is
     * cached per URL.
     */
    public void setHttpDigestAuth(String user, String password){

        String header = getHeaderField("WWW-Authenticate");
        if(header != null){
            // The trailing comma lets the regex capture the last pair. For example, Digest
            // realm="cam", nonce="ab" yields realm=cam and nonce=ab once the quotes are stripped.
            header = header + ",";
            Pattern p = Pattern.compile("(\\w*?)=(.*?),");
            Matcher m = p.matcher(header);

            while(m.find()){
                String key = m.group(1);
                String val = m.group(2);
                if(val != null){
                    val = val.replaceAll("\"", "");
                }
                mHttpDigest.put(getCacheKey(key), val);
            }
        }

        String digest_uri = _path;
        String digest_realm = mHttpDigest.get(getCacheKey("realm"));
        String digest_cnonce;
        // The cnonce is generated once and then reused from the static map for later requests.
        if(mHttpDigest.get(getCacheKey("cnonce")) == null){
            digest_cnonce = Utils.getRandomHexString(16);
            mHttpDigest.put(getCacheKey("cnonce"), digest_cnonce);
        }else{
            digest_cnonce = mHttpDigest.get(getCacheKey("cnonce"));
        }
        String digest_nonce = mHttpDigest.get(getCacheKey("nonce"));
        String digest_algorithm = mHttpDigest.get(getCacheKey("algorithm"));
        // The nonce count is fixed per method: "00000001", or "00000002" for POST.
        String digest_NonceCount = "00000001";
        if("POST".equalsIgnoreCase(_method))
        {
            digest_NonceCount = "00000002";
        }
        String digest_qop = mHttpDigest.get(getCacheKey("qop"));

        /*<pre>
          HA1 = digest(username:realm:password)
          HA2 = digest(method:digestURI)
          response = digest(HA1:nonce:nc:cnonce:qop:HA2)
          </pre>
         */
        String HA1 = Utils.getDigest(user + ":" + digest_realm + ":" + password);
        // Uses _method and _path as left by the last connect or setURL.
        String HA2 = Utils.getDigest(_method + ":" + _path);
        // The fields are joined with ':' in the order the formula above gives.
        String digest_response = HA1 + ":" + digest_nonce + ":" + digest_NonceCount + ":" + digest_cnonce + ":" + digest_qop + ":" + HA2;
        digest_response = Utils.getDigest(digest_response);

        String auth_temp = "Digest username=\"" + user + "\",";
        auth_temp = auth_temp + "realm=\"" + digest_realm + "\",";
        auth_temp = auth_temp + "nonce=\"" + digest_nonce + "\",";
        auth_temp = auth_temp + "uri=\"" + digest_uri + "\",";
        auth_temp = auth_temp + "cnonce=\"" + digest_cnonce + "\",";
        auth_temp = auth_temp + "nc=" + digest_NonceCount + ",";
        auth_temp = auth_temp + "algorithm="+ digest_algorithm + ",";

        String auth = auth_temp + "response=\"" + digest_response + "\",";
        auth = auth + "qop=\"" + digest_qop +"\"";

        setRequestProperty("Authorization", auth);

        // Lets genHeader reattach this header to later requests for the same URL string.
        mAuthCache.put(Utils.getDigest(_url), auth);

    }

    /**
     * 设定MIME类型
     * 默认为"video/mp4"
     */
    public void setMIMEType(String mimeType){
        _mimeType = mimeType;
    }

    /**
     * 获取MIME类型
     */
    public String getMIMEType(){
        return _mimeType;
    }

    /** 
     * Returns the value of the named request property.
     */
    public String getRequestProperty(String name){
        // Linear case-insensitive search that returns null when the header is absent.
        for(int i = 0; i < _header.size(); i++){
            HTTP_ARGS args = _header.get(i);
            if(args.isEquals(name)){
                return args.getValue();
            }
        }

        return null;
    }

    /** 
     * Set the value of named request property.
     */
    public void setRequestProperty(String name, String value){
        // An existing header is updated in place so it keeps its position; a new name is appended
        // at the end.
        for(int i = 0; i < _header.size(); i++){
            HTTP_ARGS args = _header.get(i);
            if(args.isEquals(name)){
                args.setValue(value);
                return;
            }
        }

        HTTP_ARGS args = new HTTP_ARGS(name, value);
        _header.add(args);
    }

    /** 
     * Removes the named request property.
     */
    public void removeRequestProperty(String name){
        HTTP_ARGS temp = null;
        for(int i = 0; i < _header.size(); i++){
            if(_header.get(i).isEquals(name)){
                temp = _header.get(i);
                break;
            }
        }
        // When nothing matches, temp stays null, and remove changes nothing because the list holds
        // no null entries.
        _header.remove(temp);
    }

    /**
     * Set socket url
     */
    public void setURL(String url){
        // Parse failures are printed and leave all earlier fields unchanged.
        try{
            URL _url2 = new URL(url);
            _url = url;
            _host = _url2.getHost();
            _path = _url2.getFile();
            // URL.getPort returns -1 when no port is given; connect replaces that with the scheme
            // default.
            _port = _url2.getPort();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Connect to server specified by <code>setURL</code>.
     * @see #setURL(String url)
     */
    public void connect() throws UnknownHostException, IOException, NoSuchAlgorithmException, KeyManagementException{
        // Reparses the stored URL, so a prior setURL (or connect) is required.
        connect(_url);
    }
    /**
     * Runs the whole request: it parses the URL, prepares POST headers, opens the socket,
     * handshakes and verifies the host for HTTPS, then writes the header and body. The response is
     * not read here; a response accessor reads it later.
     */
    public synchronized void connect(String url) throws UnknownHostException, IOException, NoSuchAlgorithmException, KeyManagementException{
        URL _url2 = new URL(url);
        _url = url;
        _host = _url2.getHost();
        _path = _url2.getFile();
        _port = _url2.getPort();
        String protocal = _url2.getProtocol();
        if(protocal.equalsIgnoreCase("http")){
            _protocal = HTTP;
        }else if(protocal.equalsIgnoreCase("https")){
            _protocal = HTTPS;
        }

        if(_port == -1){
            if(_protocal == HTTP)
                _port = DEFAULT_HTTP_PORT;
            else if(_protocal == HTTPS)
                _port = DEFAULT_HTTPS_PORT;
        }
        if(_path == null || _path.length() == 0){
            _path = "/";
        }

        // Extra routine for POST request
        if(_method.equalsIgnoreCase(POST)){
            // Set Content-Type and Content-Length
            if(_fileName != null){
                // Example: with the default subtype, the value is "multipart/form-data;
                // charset=utf-8; boundary=HTTP_ENGINE_MULTIPART_BOUNDARY".
                setRequestProperty("Content-Type", _subtype + "; charset=utf-8; boundary=" + _boundary);
                long totalLength = 0;
                if(_subtype.equalsIgnoreCase(FORM_DATA)){
                    totalLength = calcFormdataLength();
                    System.out.println("_subtype = form_data " + totalLength);
                }else if(_subtype.equalsIgnoreCase(RELATED)){
                    totalLength = calcRelatedLength();
                }
                // A length of zero, meaning neither FORM_DATA nor RELATED, leaves Content-Length
                // unset.
                if(totalLength > 0){
                    setRequestProperty("Content-Length", Long.toString(totalLength));
                }
            }else if(getRequestProperty("Content-Type") == null){
                String args = genPostBody();
                if(args != null && args.length() > 0){
                    setContentLength(args.getBytes("utf-8").length);
                }
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
        }

        // Three paths: a channel-backed socket for non-blocking HTTP, a plain Socket for blocking
        // HTTP, and an SSLSocket for HTTPS.
        if(!_blockingMode && _protocal == HTTP){
            SocketChannel channel = SocketChannel.open();
            // A channel's socket adaptor supports connect with a timeout only in blocking mode.
            channel.configureBlocking(true);
            _socket = channel.socket(); 
            InetSocketAddress remoteAddr = new InetSocketAddress(_host, _port);
            _socket.connect(remoteAddr, _connect_timeout);

        }else if(_protocal == HTTP){
            _socket = new Socket();

            InetSocketAddress remoteAddr = new InetSocketAddress(_host, _port);
            _socket.connect(remoteAddr, _connect_timeout);
        }else if(_protocal == HTTPS){
            SSLContext ctx;
            ctx = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            ctx.init(null, null, new SecureRandom());
            SSLSocketFactory fac = ctx.getSocketFactory();
            System.out.println("Host: "+_host+" Port: "+_port);
            // Creating the socket unconnected lets the connect timeout apply to the TLS connection
            // too.
            _socket =  fac.createSocket();
            InetSocketAddress remoteAddr = new InetSocketAddress(_host, _port);
            _socket.connect(remoteAddr, _connect_timeout);
        }

        if(_read_timeout > 0){
            _socket.setSoTimeout(_read_timeout);
        }
        // The explicit handshake lets the host name be checked before any request bytes are sent;
        // on a mismatch the socket is closed and SSLPeerUnverifiedException is thrown.
        if(_protocal == HTTPS){
            SSLSocket sslSocket = (SSLSocket) _socket;
            sslSocket.startHandshake();
            if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(_host, sslSocket.getSession())){
                _socket.close();
                throw new SSLPeerUnverifiedException("Host name mismatch: " + _host);
            }
        }

        // Replaces the constructor's null placeholder while keeping the header's position.
        setRequestProperty("Host", _host);

        _in = _socket.getInputStream();
        _out = _socket.getOutputStream();


        // genHeader also pulls any cached Authorization for this URL into the request headers.
        String header = genHeader();
        // Credentials are masked in the logged header
        System.out.println("header-HttpEngine:" + (header != null ? header.replaceAll("Authorization: [^\r\n]*", "Authorization: ***") : null));
        if(header != null){
            _out.write(header.getBytes("utf-8"));
        }

        // The body dispatch mirrors the header preparation: FORM_DATA goes to sendFormdata, any
        // other subtype with a file goes to sendRelated.
        if(_method.equalsIgnoreCase(POST)){
            if(_fileName != null){
                if(_subtype.equalsIgnoreCase(FORM_DATA)){
                    sendFormdata();
                }else{
                    sendRelated();
                }
            }else{
                String header2 = getRequestProperty("Content-Type");
                // The body is written only when Content-Type equals the URL-encoded type (ignoring
                // case); other caller-set types expect the body through getOutputStream.
                if(header2 != null && header2.equalsIgnoreCase("application/x-www-form-urlencoded")){
                    String args = genPostBody();
                    System.out.println("postBody-HttpEngine:" + args);
                    _out.write(args.getBytes("utf-8"));
                    _out.flush();
                }
            }
        }
    }

    /**
     * 重置HTTPEngine
     */
    public void reset(){
        // Stops a running upload loop after its current chunk and lets the next accessor read a
        // new header; _code, _rspMessage and _rspHeader keep their old values.
        _running = false;
        _readheader = false;
    }

    /**
     * Close HTTPConnection
     */
    public void close(){
        // If an earlier close throws, the later closes are skipped and the exception is only
        // printed.
        reset();
        try{
            if(_in != null){
                _in.close();
            }
            if(_out != null){
                _out.close();
            }
            if(_socket != null){
                _socket.close();
            }
        }catch (IOException e) {
            System.out.println("error: "+e.getMessage());
            e.printStackTrace();
        }
    }

    private String genHeader()
    {
        // A cached value for this URL replaces any Authorization set on this instance.
        String auth = mAuthCache.get(Utils.getDigest(_url));
        if(auth != null){
            setRequestProperty("Authorization", auth);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(_method);
        sb.append(" ");
        // Example request line: "GET /index.html?a=1 HTTP/1.1\r\n".
        sb.append(_path + " ");
        sb.append("HTTP/1.1" + "\r\n");
        Iterator<HTTP_ARGS> iter = _header.iterator(); 
        while(iter.hasNext()){ 
            HTTP_ARGS args = iter.next();
            // Headers with an empty value are left out.
            if(args.getValue().equals("")){
                continue;
            }
            sb.append(args.getName());
            sb.append(": ");
            sb.append(args.getValue());
            // A CRLF is added only when another header follows, so the two CRLFs after the loop
            // end the last line and add the blank line that closes the header.
            if(iter.hasNext()){
                sb.append("\r\n");
            }
        }
        sb.append("\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * True when the four bytes just before offset are CRLF CRLF; offsets below 4 cannot hold that
     * sequence.
     */
    private boolean hasHTTPHeader(ByteBuffer buf, int offset){
        if(offset < 4){
            return false;
        }
        return buf.get(offset - 4) == '\r' &&
        buf.get(offset - 3) == '\n' &&
        buf.get(offset - 2) == '\r' &&
        buf.get(offset - 1) == '\n';
    }

    /**
     * Reads lines until the blank line, end of stream, or MAX_HEADER_LENGTH characters. readLine
     * strips line terminators, so CRLF is appended again to rebuild the raw header.
     */
    private void parseHeader() throws IOException{
        if(_readheader || _in == null){
            return;
        }

        StringBuilder request = new StringBuilder();
        String str = null;
        DataInputStream in = new DataInputStream(_in);

        // Read in the response header.
        do {
            str = in.readLine();
            if (str == null) {
                break;
            }
            request.append(str + "\r\n");
            if (request.length() >= MAX_HEADER_LENGTH) {
                break;
            }
        } while(!"".equals(str));
        _rspRawHeader = request.toString();
        System.out.print("rspRawHeader-HttpEngine:" + _rspRawHeader);

        String[] headerArray = _rspRawHeader.split("\r\n");
        // Example: "HTTP/1.1 401 Unauthorized" splits into three words, giving code 401 and
        // message "Unauthorized".
        String[] statusArray = headerArray[0].split(" ");
        // The flag is set before validation, so a malformed status line is not read a second time.
        _readheader = true;
        if (statusArray != null && statusArray.length >= 3){

            _code = Integer.parseInt(statusArray[1]);	
            _rspMessage = statusArray[2];

            int size = headerArray.length;
            for (int i = 1; i < size; i++){

                // Example: "Content-Length: 42" gives key "Content-Length" and value "42"; lines
                // that do not split into exactly two pieces are dropped.
                String[] argArray = headerArray[i].split(": ");
                if (argArray.length == 2){
                    _rspHeader.put(argArray[0], argArray[1]);
                }
            }
        }
    }

    /** 
     * Returns HTTP status code, just like HttpURLConnection.
     * @see java.net.HttpURLConnection#getResponseCode()
     */
    public int getResponseCode(){
        // An IOException is only printed; the method then returns the current _code, which is -1
        // if no header was parsed.
        try {
            parseHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return _code;
    }

    /** Returns the raw HTTP response header. **/
    public String getRawHeader(){
        try {
            parseHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return _rspRawHeader;
    }

    /**
     * Returns the content-length of the resource.
     */
    public int getContentLength(){
        try {
            parseHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Looks up the exact key "Content-Length" and returns -1 when it is absent or empty.
        String len = _rspHeader.get("Content-Length");
        if(len != null && !"".equals(len)){
            return Integer.parseInt(_rspHeader.get("Content-Length"));
        }
        return -1;
    }

    /** 
     * Returns the value of the named header field, just like HttpURLConnection.
     */
    public String getHeaderField(String name){
        try {
            parseHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The lookup is case-sensitive on the name as the server sent it.
        return _rspHeader.get(name);
    }

    /**
     * Returns the HTTP response message, if any, returned along with
     * the response code from a server.  From responses like:
     * <PRE>
     * HTTP/1.0 200 OK
     * HTTP/1.0 401 Unauthorized
     * </PRE>
     * Extracts the Strings "OK" and "Unauthorized" respectively.
     * @return the HTTP response message
     * @see HttpURLConnection#getResponseMessage()
     */
    public String getResponseMessage(){
        try {
            parseHeader();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return _rspMessage;
    }

    /** 
     * Sets content length to given <code>length</>.
     */
    public void setContentLength(long length){
        setRequestProperty("Content-Length", Long.toString(length));
    }

    /**
     * Set file to be uploaded.
     * @param fileName file's path
     */
    public void setFilePart(String fileName){
        // A non-null file name switches a POST to multipart handling in connect.
        _fileName = fileName;
    }

    /**
     * Set text part of POST.
     * Each HTTP component (header/body) is separated by CRLF("\r\n")
     */
    public void setStringPart(String name, String value){
        // A repeated name replaces the earlier value; parts are written in HashMap iteration
        // order.
        _multiPart.put(name, value);
    }

    /**
     * Example for ("a", "1"): "--HTTP_ENGINE_MULTIPART_BOUNDARY\r\nContent-Disposition: form-data;
     * name=\"a\"\r\n\r\n1\r\n".
     */
    private String genStringPart(){
        StringBuilder sb = new StringBuilder();
        java.util.Iterator<Map.Entry<String, String>> iter = _multiPart.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, String> pair = iter.next();
            sb.append(SEP + _boundary + "\r\n");
            sb.append(DISPOSITION);
            sb.append(pair.getKey());
            sb.append("\"\r\n\r\n");
            sb.append(pair.getValue());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private static final String DISPOSITION = "Content-Disposition: form-data; name=\"";

    /**
     * The field name is fixed to "file"; filename is _fileName exactly as given, and Content-Type
     * comes from _mimeType.
     */
    private String genFilePartHead(){
        StringBuilder sb = new StringBuilder();
        String sep_dis = SEP + _boundary + "\r\n";
        String sep_filename = "filename=\"" + _fileName + "\"\r\n";
        String sep_mimeType = "Content-Type: " + _mimeType;
        sb.append(sep_dis + "Content-Disposition: form-data; name=\"file\"; " + sep_filename 
                + sep_mimeType + "\r\n\r\n");

        return sb.toString();
    }

    private String genStringPartEnd(){
        return SEP + _boundary + SEP + "\r\n";
    }

    /**
     * Reads the file size through its channel without reading the contents.
     */
    private long getFileLength() throws IOException{
        RandomAccessFile in = new RandomAccessFile(_fileName, "r");
        long len = in.getChannel().size();
        in.close();
        return len;
    }

    /**
     * Must match what sendFormdata writes: the string parts, the file head, the file bytes plus
     * the CRLF after them (the +2), and the closing delimiter.
     */
    private long calcFormdataLength() throws IOException{
        long length = 0;
        String strPart = genStringPart();
        String head = genFilePartHead();
        String end = genStringPartEnd();
        length += strPart.getBytes().length;
        length += head.getBytes().length;
        length += end.getBytes().length;
        length += getFileLength() + 2;
        
        return length;
    }

    /**
     * Writes each related part after a separator, then the file as a binary part, then the closing
     * delimiter, reporting progress against Content-Length.
     */
    private void sendRelated() throws IOException {
        Iterator<byte[]> iter = _related.iterator();
        long current = 0;
        String header = getRequestProperty("Content-Length");
        long total = 0;
        if(header != null){
            total = Long.parseLong(header);
        }
        String sep = SEP + _boundary + "\r\n";
        while(iter.hasNext()){
            byte[] buf = iter.next();
            _out.write(sep.getBytes("utf-8"));
            _out.write(buf);
            System.out.print("sep-HttpEngine:" + sep);
            System.out.print("buf-HttpEngine:" + new String(buf));

            // The separator is ASCII, so its character count equals its byte count.
            current += sep.length() + buf.length;
        }

        // Reported once, after all byte parts.
        if(_listener != null && total > 0){
            // Skipped when no Content-Length header is present.
            _listener.onProgress((int)((current * 100 /total)));
        }

        // File part
        try {
            RandomAccessFile in = new RandomAccessFile(_fileName, "r");
            byte[] buf = new byte[BUF_LENGTH];
            _out.write(sep.getBytes("utf-8"));
            // These header lines are fixed literals that do not use _mimeType; calcRelatedLength
            // counts the same strings.
            _out.write("Content-Type: video/mp4\r\n".getBytes("utf-8"));
            _out.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes("utf-8"));
            _out.flush();
            System.out.print("sep-HttpEngine:" + sep);
            System.out.print("Content-Type: video/mp4\r\n");
            System.out.print("Content-Transfer-Encoding: binary\r\n\r\n");
            _running = true;
            while(true){
                int len = in.read(buf, 0, BUF_LENGTH);
                if (len == -1) break;
                _out.write(buf, 0, len);
                _out.flush();
                System.out.print("data-HttpEngine:" + new String(buf, 0, len));
                current += len;
                if(_listener != null && total > 0){
                    // Example: total 1000 and current 1000 give (999 * 100) / 1000 = 99.
                    _listener.onProgress((int)((current -1) * 100 / total));
                }
                if(!_running){break;}
            }
            in.close();
            // The CRLF that ends the file data, counted as the +2 in calcRelatedLength.
            _out.write("\r\n".getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println();
        System.out.println("string part end-HttpEngine:" + genStringPartEnd());
        _out.write(genStringPartEnd().getBytes());
        _out.flush();

        if(_listener != null){
            // The final report for this path is 99.
            _listener.onProgress(99);
        }
    }

    /**
     * Writes the string parts and the file head, streams the file in BUF_LENGTH chunks, then
     * writes the closing delimiter, reporting progress against Content-Length.
     */
    private void sendFormdata() throws IOException{

        String header = getRequestProperty("Content-Length");
        long total = 0;
        if(header != null){
            total = Long.parseLong(header);
        }
        long current = 0;

        // String part
        String strPart = genStringPart();
        String strHead = genFilePartHead();
        _out.write(strPart.getBytes("utf-8"));
        _out.write(strHead.getBytes("utf-8"));
        // Example: a 200-character head with total 10200 reports 200 * 100 / 10200 = 1.
        current += strPart.length() + strHead.length();
        System.out.print("strPart-HttpEngine:" + strPart);
        System.out.print("strHead-HttpEngine:" + strHead);
        if(_listener != null){
            _listener.onProgress((int)((current * 100 /total)));
        }

        // File part
        try {
            RandomAccessFile in = new RandomAccessFile(_fileName, "r");
            byte[] buf = new byte[BUF_LENGTH];
            _running = true;
            while(true){
                int len = in.read(buf, 0, BUF_LENGTH);
                if (len == -1) break;
                _out.write(buf, 0, len);
                _out.flush();
                current += len;
                if(_listener != null){
                    _listener.onProgress((int)((current * 100 / total)));
                }
                if(!_running){break;}
            }
            in.close();
            // The CRLF that ends the file part, counted as the +2 in calcFormdataLength.
            _out.write("\r\n".getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        }

        // String part end
        String strEnd = genStringPartEnd();
        _out.write(strEnd.getBytes("utf-8"));
        _out.flush();

        if(_listener != null){
            _listener.onProgress(100);
        }
        System.out.println("strEnd-HttpEngine:" + strEnd);
    }

    /**
     * Get response string
     */
    public String getResponseString() throws IOException{
        // Parses the header, then reads the body until end of stream or until Content-Length bytes
        // have been collected; the second parseHeader call does nothing because of the flag.
        InputStream is = getInputStream();
        parseHeader();
        long len = getContentLength();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] cache = new byte[BUF_LENGTH];
        while(true)
        {
            // Reads until end of stream or until Content-Length is reached.
            int read = is.read(cache);
            if(read > 0)
                bos.write(cache, 0, read);
            else
                break;

            if(len != -1)
            {
                // Example: with Content-Length 5000, reading stops once 5000 or more bytes are
                // buffered; with -1 it continues until end of stream, or until a read timeout
                // throws.
                if(bos.size() >= len)
                    break;
            }
        }

        // The bytes are decoded with the platform default charset.
        return new String(bos.toByteArray());
    }
    /**
     * 设置post请求体参数
     * @param name 参数名
     * @param value 参数值
     */
    public void addFormArgs(String name, String value)
    {
        // A repeated name replaces the earlier value; names and values go into the body exactly as
        // given.
        _post.put(name, value);
    }

    /**
     * Example: {a=1, b=2} becomes "a=1&b=2" in HashMap order; an empty map gives "".
     */
    private String genPostBody()
    {
        StringBuilder sb = new StringBuilder();

        java.util.Iterator<Map.Entry<String, String>> iter = _post.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String, String> pair = iter.next();
            sb.append(pair.getKey());
            sb.append("=");
            sb.append(pair.getValue());
            if(iter.hasNext())
                sb.append("&");
        }
        return sb.toString();
    }

    /**
     * Must match sendRelated. It includes the part separators and the closing boundary, plus the
     * file and its trailing CRLF. The file part's own separator and header lines are counted too.
     */
    private long calcRelatedLength() throws IOException{
        long length = 0;
        Iterator<byte[]> iter = _related.iterator();
        String sep = SEP + _boundary + "\r\n";
        while (iter.hasNext()) {
            byte[] buf = iter.next();
            length += sep.length();
            length += buf.length;
        }
        String end = genStringPartEnd();
        // String lengths equal byte counts here because the boundary and header literals are
        // ASCII.
        length += end.length();
        length += sep.length();
        length += "Content-Type: video/mp4\r\n".length();
        length += "Content-Transfer-Encoding: binary\r\n\r\n".length();

        // The +2 counts the CRLF that sendRelated writes after the file data.
        length += getFileLength() + 2;
        return length;
    }
    
    /**
     * 添加multipart related数据
     * @param data 字节流数据
     */
    public void addRelatedPart(byte[] data)
    {
        // Parts are sent in the order they were added.
        _related.add(data);
    }

    /**
     * Returns the key unchanged, so each digest parameter is stored under its bare name.
     */
    private String getCacheKey(String key){
        return key;
    }

}
