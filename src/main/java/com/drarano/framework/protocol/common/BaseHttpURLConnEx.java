/*
 * Sends GET or POST commands to a device whose base address comes from BaseExInfo, and turns each
 * reply into an object whose type depends on the content type. sendCommand drives the flow.
 * getHttpURLConnection builds the URL with genCommandString, opens an HTTP or HTTPS connection,
 * sets headers and writes the form body. If the reply is not 200 and no auth was used, it retries
 * once with Basic or Digest, whichever the server's WWW-Authenticate header asks for.
 * getResponseData then picks a reader through convertData. The CmdResult created by setCmd
 * collects the sent URL, the status code, the error messages and the data. mTextString keeps the
 * last raw text, and nReadLen caps how much is read. When nothing comes back, sendCommand may
 * clear mFisrt and retry once so that BaseExInfo can supply a different address.
 */
package com.drarano.framework.protocol.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.drarano.framework.misc.log.L;
import com.drarano.framework.protocol.openapi.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BaseHttpURLConnEx
{
    /**
     * Name of the SharedPreferences file that isNeedSendWithOtherPort writes to.
     */
    public static final String IsHttps = "IsHttps";
    /**
     * getHttpURLConnection compares the requested method with this value ignoring case; any other
     * method string is sent as POST.
     */
    public static String METHOD_GET = "GET";
    public static String METHOD_POST = "POST";
    /**
     * When non-empty, getResponseData uses this in place of the server's Content-Type, so callers
     * can force a reader such as "Bytes", "String" or "Bitmap".
     */
    private String mAssignType;
    /**
     * Created by setCmd; while it is null, every keep* method does nothing, so no result is
     * recorded.
     */
    protected CmdResult mCmdResult;
    /**
     * Generated on the first Digest header this instance builds and reused for every later Digest
     * header.
     */
    private String mCnonce;
    /**
     * Set true by init and passed to BaseExInfo.getHttpURL to choose the base URL; sendCommand
     * sets it false before its single retry.
     */
    protected boolean mFisrt;
    protected ICmdListener mResultListener;
    private String mURL;
    /**
     * Zero means no limit; otherwise the readers stop once more than this many bytes or characters
     * have been read.
     */
    private int nReadLen = 0;

    protected String TAG = "BaseHttpURLConnEx";
    /**
     * Only getStream updates this; it stays -1 until then.
     */
    private int mResponseCode = -1;
    /**
     * Raw text of the last reply. convertData resets it to "" on every call, and only some readers
     * fill it.
     */
    private String mTextString = null;

    /**
     * getHttpURLConnection compares authMethod with these fields by reference, so callers must
     * pass these fields themselves, not equal strings.
     */
    protected String AUTH_BASIC = "Basic";
    protected String AUTH_DIGEST = "Digest";
    protected String AUTH_EMPTY = "Empty";

    /**
     * Digest nonce count. Every getDigestAuth call increments it, nothing resets it, and it is
     * sent as 8 zero-padded digits.
     */
    int nNC = 0;

    protected BaseExInfo mBaseExInfo;

    public BaseHttpURLConnEx()
    {
        // Starting with an empty BaseExInfo means the setters and getters never see a null info.
        mBaseExInfo = new BaseExInfo();
    }

    private void addReferer(HttpURLConnection httpURLConnection)
    {

    }

    /**
     * Resets mFisrt so the next command starts with BaseExInfo's first-choice URL, then hands both
     * info objects to BaseExInfo.copyData.
     */
    public void init(BaseExInfo paramBaseExInfo)
    {
        this.mFisrt = true;
        if (this.mBaseExInfo != null)
            BaseExInfo.copyData(this.mBaseExInfo, paramBaseExInfo);
    }

    /**
     * One value serves as both the read and the connect timeout of every connection opened
     * afterwards, in milliseconds as HttpURLConnection expects.
     */
    public void setTimeout(int nTimeout) {

        if (mBaseExInfo != null)
            mBaseExInfo.mTimeout = nTimeout;
    }

    public void setReadLen (int nLen) {

        nReadLen = nLen;
    }

    protected int getHttpPort()
    {
        return this.mBaseExInfo.getHttpPort();
    }

    protected int getHttpsPort()
    {
        return this.mBaseExInfo.getHttpsPort();
    }

    /**
     * Must be called before sending for anything to be recorded; each call replaces the previous
     * CmdResult along with its recorded data.
     */
    public void setCmd(int nCmd, ICmdListener listener)
    {
        this.mResultListener = listener;
        this.mCmdResult = new CmdResult(nCmd);
    }

    protected String getConnectionIP()
    {
        return this.mBaseExInfo.mIP;
    }

    protected String getDeviceAccount()
    {
        return this.mBaseExInfo.mAccount;
    }

    protected String getDevicePassword()
    {
        return this.mBaseExInfo.mPassword;
    }

    public void setConnType(BaseExInfo.CONN_TYPE paramCONN_TYPE)
    {
        this.mBaseExInfo.mConnType = paramCONN_TYPE;
    }

    /**
     * Absolute URLs are returned unchanged and are not recorded. A relative path is appended to
     * the base URL, so "/cmd" becomes base + "/cmd". That full string is stored as
     * CmdResult.sendCommand. sendCommand calls this again for its retry check, which overwrites
     * both mURL and the recorded command.
     */
    protected String genCommandString(String url)
    {
        if (url.startsWith("http://") || url.startsWith("https://"))
            return url;

        mURL = this.mBaseExInfo.getHttpURL(this.mFisrt);
        String cmd = mURL + url;

        keepSendCommand (cmd);

        return cmd;
    }

    /**
     * get a HttpURLConnection client instance depend on https or http
     */
    protected HttpURLConnection getClient(String urlStr)
    {
        return urlStr.startsWith("https") ? getHttpsClient(urlStr)
                : getHttpClient(urlStr);
    }

    /**
     * Set basic Authorization
     */
    protected void setAuth(HashMap<String, String> headris)
    {
        // Fills a header map instead of a connection. With a null or empty account no header is
        // added. Otherwise the value is "Basic " followed by the Base64 of account:password in
        // UTF-8, with no line wrapping.
        String useName = getDeviceAccount();
        if (useName == null || useName.length() == 0)
            return;

        String userPass = useName + ":" + getDevicePassword();
        try
        {
            headris.put("Authorization",
                    "Basic "
                            + android.util.Base64.encodeToString(userPass.getBytes("UTF-8"),
                            android.util.Base64.NO_WRAP));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same Basic value as setAuth, set directly on the connection; getHttpURLConnection uses it
     * for AUTH_BASIC before applying the caller's headers.
     */
    private void setBasicAuth (HttpURLConnection httpURLConnection) {

        String userName = getDeviceAccount();
        if (userName == null || userName.length() == 0)
            return;

        String userPass = userName + ":" + getDevicePassword();
        try
        {
            httpURLConnection.setRequestProperty("Authorization",
                    "Basic "
                            + android.util.Base64.encodeToString(userPass.getBytes("UTF-8"),
                            android.util.Base64.NO_WRAP));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    private void setEmptyAuth (HttpURLConnection httpURLConnection) {

        // Empty user and empty password, so the encoded credential is just the separator colon.
        String userPass = ""+ ":" + "";
        try
        {
            httpURLConnection.setRequestProperty("Authorization",
                    "Basic "
                            + android.util.Base64.encodeToString(userPass.getBytes("UTF-8"),
                            android.util.Base64.NO_WRAP));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * create a HttpURLConnection,set timeout and default property
     */
    private HttpURLConnection getHttpClient(String urlStr)
    {
        // Returns null if the URL is malformed or opening fails; callers then fail on the null and
        // catch it themselves.
        HttpURLConnection httpURLConnection = null;
        try
        {
            URL url = new URL(urlStr);
            httpURLConnection = (HttpURLConnection) url
                    .openConnection();

            httpURLConnection
                    .setReadTimeout(this.mBaseExInfo.mTimeout);
            httpURLConnection
                    .setConnectTimeout(this.mBaseExInfo.mTimeout);

            // Properties are set before any connect, since HttpURLConnection rejects request
            // properties once connected.
            setDefaultProperty(httpURLConnection);
        }
        catch (MalformedURLException e)
        {
            LogError("getHttpClient", e);
        }
        catch (IOException e)
        {
            LogError("getHttpClient", e);
        }
        return httpURLConnection;
    }

    /**
     * create a HttpsURLConnection,set timeout,HostnameVerifier,SSLSocketFactory
     * and default property
     */
    private HttpURLConnection getHttpsClient(String urlStr)
    {
        // Stays null on any failure, so callers receive null exactly as from getHttpClient.
        HttpURLConnection client = null;
        try
        {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(
                    urlStr).openConnection();

            httpURLConnection
                    .setReadTimeout(this.mBaseExInfo.mTimeout);
            httpURLConnection
                    .setConnectTimeout(this.mBaseExInfo.mTimeout);
            // The cast holds because getClient only routes URLs starting with "https" here, and
            // such URLs open an HttpsURLConnection.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) httpURLConnection;
            // The verifier and socket factory must be in place before the connection is made,
            // which only happens later in getHttpURLConnection.
            httpsURLConnection.setHostnameVerifier(getHostVerifier());
            httpsURLConnection
                    .setSSLSocketFactory(getSSLSocketFactory());
            client = httpsURLConnection;

            setDefaultProperty(httpsURLConnection);
        }
        catch (MalformedURLException e)
        {
            LogError("getHttpsClient", e);
        }
        catch (Exception e)
        {
            LogError("getHttpsClient", e);
        }
        return client;
    }

    private void setDefaultProperty(HttpURLConnection httpURLConnection)
    {
        try
        {
            // Asks the server to close the socket after each reply, so every command uses a fresh
            // connection.
            httpURLConnection.setRequestProperty("Connection", "close");
        }
        catch (Exception e)
        {
            LogError("setDefaultProperty", e);
        }
    }

    /**
     * you can override this method to selfdefined HostnameVerifier
     */
    protected HostnameVerifier getHostVerifier()
    {
        return new HostnameVerifier()
        {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                // the default check is run but its result is not used; every host is accepted
                try 
                {
                    HostnameVerifier hv = HttpsURLConnection
                        .getDefaultHostnameVerifier();
                    hv.verify("localhost", session);
                }catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        };
    }

    /**
     * you can override this method to selfdefined SSLSocketFactory
     */
    protected SSLSocketFactory getSSLSocketFactory()
    {
        try
        {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            trustStore.load(null, null);
            MySSLSocketFactory factory = new MySSLSocketFactory();
            // Returns whatever MySSLSocketFactory builds from two nulls and false; any exception
            // ends in the null return below.
            return factory.createSSLSocketFactory(null, null, false);
        }
        catch (IOException e)
        {
            LogError("getHttpsClient", e);
        }
        catch (KeyStoreException e)
        {
            e.printStackTrace();
            LogError("getHttpsClient", e);
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
            LogError("getHttpsClient", e);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            LogError("getHttpsClient", e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogError("getHttpsClient", e);
        }
        return null;
    }

    /**
     * Entries with a null key or value are skipped. A later setRequestProperty on the same key
     * replaces the earlier value, so an Authorization entry here overrides the one set by
     * setBasicAuth just before.
     */
    private void setRequestProperty(HttpURLConnection httpURLConnection, HashMap<String, String> header) {

        if (header != null && header.size() > 0) {
            Iterator<Entry<String, String>> it = header.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> pair = it.next();
                if (pair.getKey() != null && pair.getValue() != null)
                    httpURLConnection.setRequestProperty(pair.getKey(), pair.getValue());
            }
        }
    }

    /**
     * Builds a form body with UTF-8 URL encoding. Pairs with a null key or value are skipped, and
     * "&" goes only between included pairs. Example: {"a":"1 2","b":"x"} gives "a=1+2&b=x", though
     * the order follows HashMap iteration. A null or empty map gives "".
     */
    protected String getPostDataString(HashMap<String, String> params) {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        if (params != null && params.size() > 0) {

            Iterator<Entry<String, String>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, String> pair = it.next();
                if (pair.getKey() != null && pair.getValue() != null) {
                    if (first)
                        first = false;
                    else
                        result.append("&");
                }
                else
                    continue;

                try
                {
                    result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return result.toString();
    }

    public void setAssignContentType (String strType) {

        mAssignType = strType;
    }

    /**
     * mAssignType takes priority, then the server's Content-Type; with neither, convertData
     * receives null and returns raw bytes. Example: "application/json; charset=utf-8" with no
     * assigned type reaches the JSON branch.
     */
    protected Object getResponseData(HttpURLConnection httpURLConnection) {

        String strType = null;
        Object object = null;
        strType = httpURLConnection.getContentType();
        InputStream inputStream = getStreamWithConn(httpURLConnection);
        if (mAssignType != null && mAssignType.length() > 0)
            object = convertData(inputStream, mAssignType);
        else
            object = (strType != null && strType.length() > 0) ? convertData(
                    inputStream, strType) : convertData(inputStream, null);

        return object;
    }

    /**
     * Returns null when there is no data or when BitmapFactory cannot decode the bytes.
     */
    private Object getBitmap(InputStream inputStream) {

        Bitmap bitmap = null;
        try
        {
            Object object = getByteData(inputStream);
            if (object != null && byte[].class.isInstance(object)) {
                byte[] bytes = (byte[]) object;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }

        } catch (Exception e) {
            LogError("getBitmap Exception:", e);
        }

        return bitmap;
    }

    /**
     * Tests the type by substring in a fixed order, and the first match wins, so an assigned type
     * "ByteString" is read as bytes. Unknown types are still read as a string, but the "not
     * support" log also writes into CmdResult.responseMessage. Exceptions are logged and give
     * null.
     */
    protected Object convertData(InputStream inputStream, String strType) {

        Object rData = null;
        mTextString = "";

        try
        {
            if (strType == null) {
                rData = getByteData(inputStream);
            }
            else if (strType.indexOf("Byte") >= 0) {
                rData = getByteData(inputStream);
            }
            else if (strType.indexOf("String") >= 0) {
                rData = getStringData(inputStream);
            }
            else if (strType.indexOf("Bitmap") >= 0) {
                rData = getBitmap(inputStream);
            }
            else if (strType.indexOf("text/plain") >= 0) {
                rData = getTextData(inputStream);
            }
            else if (strType.indexOf("text/xml") >= 0) {

                // The raw XML text is kept in mTextString before parsing. If XmltoHashMap returns
                // null, that raw text is returned instead of a map.
                Object object = getStringData(inputStream);
                if (object != null && String.class.isInstance(object)) {
                    String text = (String)object;
                    setTextString(text);
                    rData = new XmltoHashMap().getMapWithString(text);
                    if (rData == null)
                        rData = getTextString();
                }
            }
            else if (strType.indexOf("application/xml") >= 0) {
                // Goes through getXmlData, which keeps only a few fixed element names and ignores
                // the rest of the document.
                rData = getXmlData(inputStream);
            }
            else if (strType.indexOf("image/jpeg") >= 0 || strType.indexOf("image/png") >= 0) {
                rData = getBitmap(inputStream);
            }
            else if (strType.indexOf("application/ALPHA-inf") >= 0) {
                rData = getTextData(inputStream);
            }
            else if (strType.indexOf("application/json") >= 0) {

                Object object = getStringData(inputStream);
                if (object != null && String.class.isInstance(object))
                    rData = Json.parserJSON((String)object);
            }
            else if (strType.indexOf("text/html") >= 0) {
                rData = getStringData(inputStream);
            }
            else if (strType.indexOf("application/octet-stream") >= 0) {
                // Octet streams are decoded as images, so a non-image body gives null here.
                rData = getBitmap(inputStream);
            }
            else {
                rData = getStringData(inputStream);
                LogError("convertData not support", null);
            }
        }
        catch (Exception e) {
            LogError("convertData Exception:", e);
        }

        return rData;
    }

    public String getTextString() {

        return  mTextString;
    }

    private void setTextString (String strText) {

        this.mTextString = strText;
    }

    /**
     * Pulls only selected values into a map created at START_DOCUMENT: the text of any "recycle"
     * or "keepSpace" element, and of "enable" when it is the first child of "record". Example:
     * <a><record><enable>1</enable></record><recycle>0</recycle></a> gives
     * {"enable":"1","recycle":"0"}. The stream is read with the platform's default charset.
     */
    private Map<String, String> getXmlData(InputStream inputStream) throws IOException {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        Map<String, String> map = null;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(bufferedReader);

            int eventType = xmlPullParser.getEventType();
            String strValue = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // getName is null for text events, but it is only used in the START_TAG case.
                strValue = xmlPullParser.getName();
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    map = new HashMap<String, String>();
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.START_TAG:
                    if (strValue.equals("record")) {
                        // nextTag moves to the first child start tag of record, so only that child
                        // is checked for "enable".
                        xmlPullParser.nextTag();
                        strValue = xmlPullParser.getName();
                        if ("enable".equals(strValue))
                            map.put(strValue, xmlPullParser.nextText());
                    }
                    // After the record branch, strValue may hold the child's name, so a "recycle"
                    // or "keepSpace" child directly under record is captured here too.
                    if (strValue.equals("recycle") || strValue.equals("keepSpace"))
                        map.put(strValue, xmlPullParser.nextText());
                    break;
                default:
                    break;
                }
                eventType = xmlPullParser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            LogError("performHttpActionForGetSDFullAction", e);
        }
        return map;
    }

    /**
     * Reads in 16 KiB chunks and checks the limit only after each write, so the result can pass
     * nReadLen by up to one chunk. Example: with nReadLen 20000 and full reads, reading stops
     * after the second chunk at 32768 bytes. The bytes are also stored as text in the default
     * charset. A null stream gives null and leaves the text unchanged.
     */
    protected Object getByteData(InputStream inputStream) {

        byte[] byteData = null;

        try {

            if (inputStream != null) {

                int readLen = 0;
                int len = 0;
                byte[] buffer = new byte[16 * 1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                while ((readLen = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    baos.write(buffer, 0, readLen);
                    len += readLen;

                    if (nReadLen != 0 && nReadLen < len)
                        break;
                }
                baos.flush();
                byteData = baos.toByteArray();

                // Decodes with the platform's default charset; the returned byte array itself is
                // not changed.
                setTextString(new String(byteData));
            }

        } catch (IOException e) {

            LogError("getByteData", e);
        }

        return byteData;
    }

    /**
     * Joins lines with CRLF whatever the original line endings were. nLen counts characters
     * without separators, and the limit is checked after a whole line, so the last line is never
     * cut. Leading empty lines add nothing: "", "a" gives "a". A null stream gives "" rather than
     * null. mTextString is not touched here.
     */
    protected Object getStringData(InputStream inputStream) {

        String strText = "";
        BufferedReader bufferedReader  = null;

        if (inputStream != null) {

            try {

                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String lineStr;
                int nLen = 0;

                while (true) {
                    lineStr = bufferedReader.readLine();
                    if (lineStr == null)
                        break;

                    if (nLen > 0)
                        strText += "\r\n";

                    strText += lineStr;
                    nLen += lineStr.length();

                    if (nReadLen != 0 && nReadLen < nLen)
                        break;
                }
            } catch (IOException e) {

                LogError("getTextData", e);
            }
        }

        return strText;
    }

    /**
     * Like getStringData, but returns the lines as a list and stores the CRLF-joined text in
     * mTextString. A null stream gives a null list and empty text. If reading fails partway, the
     * lines read so far are kept.
     */
    protected Object getTextData(InputStream inputStream) {

        ArrayList<String> textList = null;
        String strText = "";
        BufferedReader bufferedReader  = null;

        if (inputStream != null) {

            try {

                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String lineStr;
                textList= new ArrayList<String> ();
                int nLen = 0;

                while (true) {
                    lineStr = bufferedReader.readLine();
                    if (lineStr == null)
                        break;

                    textList.add(lineStr);
                    if (nLen > 0)
                        strText += "\r\n";

                    strText += lineStr;
                    nLen += lineStr.length();

                    if (nReadLen != 0 && nReadLen < nLen)
                        break;
                }

            } catch (IOException e) {

                LogError("getTextData", e);
            }
        }
        setTextString(strText);

        return textList;
    }

    /**
     * Defaults to AUTH_EMPTY, the only mode that may answer a challenge with a retry.
     */
    public HttpURLConnection getHttpURLConnection(String url,
                                                  HashMap<String, String> params,
                                                  HashMap<String, String> headers,
                                                  String method) {

        return getHttpURLConnection(url, params, headers, method, AUTH_EMPTY);
    }

    /**
     * Returns the connection after its status code has been read, or whatever was built before an
     * exception, possibly null. Exceptions are only logged here with the URL; they are not
     * recorded in CmdResult.
     */
    protected HttpURLConnection getHttpURLConnection(String url, HashMap<String, String> params,
                                                     HashMap<String, String> headris, String method,
                                                     String authMethod) {

        String strUrl = "";
        HttpURLConnection httpURLConnection = null;
        try
        {
            strUrl = genCommandString(url);
            httpURLConnection = getClient(strUrl);

            if (method.compareToIgnoreCase(METHOD_GET) == 0)//GET
                httpURLConnection.setRequestMethod(METHOD_GET);
            else{//POST
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod(METHOD_POST);
            }

            // AUTH_DIGEST only applies the headers, because the retry below has already put the
            // computed Authorization value into them.
            if (authMethod == AUTH_EMPTY) {
                setRequestProperty(httpURLConnection, headris);
            }
            else if (authMethod == AUTH_BASIC) {

                setBasicAuth(httpURLConnection);
                setRequestProperty(httpURLConnection, headris);
            }
            else if (authMethod == AUTH_DIGEST) {
                setRequestProperty(httpURLConnection, headris);
            }

            // A non-null map always produces a body, even an empty one, and getOutputStream
            // connects implicitly. A null map connects with no body.
            if (params != null) {

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                bufferedWriter.write(getPostDataString(params));

                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
            }
            else {

                httpURLConnection.connect();
            }

            // getResponseCode sends the request if needed and blocks until the status line is
            // read.
            int code = httpURLConnection.getResponseCode();
            L.i("tagsecurity","", "authType="+authMethod+" urlStr="+strUrl +" code="+code);

            // Only an unauthenticated attempt retries, and the retry uses a non-empty mode, so
            // there is at most one extra request.
            if (code != 200 && authMethod == AUTH_EMPTY) { // retry with the scheme the server asks for

                Map<String, List<String>> map = httpURLConnection.getHeaderFields();
                if (map != null && map.size()> 0) {

                    List<String> list = map.get("WWW-Authenticate");
                    if(list != null){

                        // Only the first WWW-Authenticate value is examined, and Digest is checked
                        // before Basic.
                        String string = list.get(0);

                        if (string.contains(AUTH_DIGEST)) {

                            // A caller's own header map is changed in place, so the Digest
                            // Authorization entry stays in it after the call.
                            headris = headris == null ? new HashMap<String, String>() : headris;

                            // The Digest hash uses the url as passed in, usually the relative
                            // path, not the full URL built by genCommandString.
                            String auth = getDigestAuth(httpURLConnection, url);
                            if (auth != null) {

                                // The first connection is closed only when it is replaced. If no
                                // Digest value could be built, the original non-200 connection is
                                // returned.
                                httpURLConnection.disconnect();

                                headris.put("Authorization", auth);
                                httpURLConnection = getHttpURLConnection(url, params, headris, method, AUTH_DIGEST);
                            }
                        }
                        else if (string.contains(AUTH_BASIC)) {

                            headris = headris == null ? new HashMap<String, String>() : headris;

                            httpURLConnection.disconnect();
                            httpURLConnection = getHttpURLConnection(url, params, headris, method, AUTH_BASIC);
                        }
                    }
                }
            }
            // Records the final status in CmdResult; after a retry this is the retried
            // connection's code.
            keepResponseCode(httpURLConnection.getResponseCode());

        } catch (IOException e) {

            String strExeption = "";

            strExeption = e.getMessage();
            if (strExeption != null)
                L.i("tagsecurity", "",
                        strExeption + ", urlStr=" + strUrl);

        } catch (Exception e){
            String strExeption = "";

            strExeption = e.getMessage();
            if (strExeption != null)
                L.i("tagsecurity", "",
                        strExeption + ", urlStr=" + strUrl);
        }

        return httpURLConnection;
    }

    /**
     * Builds a Digest Authorization value from the first challenge. HA1 is MD5 of
     * account:realm:password, HA2 is MD5 of method:uri, and the response is MD5 of
     * HA1:nonce:nc:cnonce:qop:HA2. Returns null if the header is missing or any step throws.
     */
    protected String getDigestAuth (HttpURLConnection httpURLConnection, String uri) {

        String strAuth = null;
        try
        {
            Map<String, List<String>> map = httpURLConnection.getHeaderFields();
            if (map == null)
                return null;

            List<String> list = map.get("WWW-Authenticate");
            if(list == null)
                return null;

            String challenge = list.get(0);

            // The scheme word and the realm share one comma segment, so the realm ends up under
            // the key "Digest realm". Example: Digest realm="r", nonce="n" gives {"Digest
            // realm":"r","nonce":"n"}.
            HashMap<String, String> hashMap = converDigestToMap (list);
            if (hashMap == null)
                return null;

            String realm = hashMap.get("Digest realm");

            String nonce = hashMap.get("nonce");
            String qop = hashMap.get("qop");

            //--  1. calculate HA1 = MD5(A1) = MD5(username:realm:password)
            String ha1 = Utils.MD5(getDeviceAccount()+":"+realm+":"+getDevicePassword());
            //--  2. calculate HA2 = MD5(A2) = MD5(method:digestURI)
            String ha2 = Utils.MD5(httpURLConnection.getRequestMethod() + ":"+uri);
            //--  3. calculate response = MD5(HA1:nonce:nonceCount:clientNonce:qop:HA2)
            nNC++;
            // On the first call nNC becomes 1 and nc is "00000001"; the count keeps rising across
            // calls and reconnects.
            String nc = String.format("%08d", nNC);

            String qopValue = qop;
            if (qopValue == null || qopValue.length() == 0)
                qopValue = "auth";

            if (mCnonce == null || mCnonce.length() == 0)
                mCnonce = getRandomHexString (16);

            String response = ha1 + ":" + nonce + ":" + nc + ":" + mCnonce + ":" + qopValue + ":" + ha2;
            response = Utils.MD5(response);

            // the server's challenge is reused as the start of the Authorization value
            strAuth = challenge;
            strAuth += ","+"username=" + "\"" + getDeviceAccount() + "\"";
            strAuth += ","+"uri=" + uri;
            strAuth += ","+"response=" + "\"" + response + "\"";

            // the challenge already carries qop when the server sent one
            if (qop == null || qop.length() == 0)
                strAuth += ","+"qop=" + "\"" + qopValue + "\"";

            strAuth += ","+"nc=" + nc;
            strAuth += ","+"cnonce=" + "\"" +mCnonce+ "\"";
        }
        catch (Exception e) {

            LogError("getDigestAuth", e);
        }

        return strAuth;
    }

    /**
     * Splits each header value on commas, then each segment on "=". Segments without exactly one
     * "=" are skipped, so quoted values containing "=" or "," are lost. Keys and values are
     * trimmed and quotes removed, and later keys replace earlier ones. Returns null for a null or
     * empty list.
     */
    protected HashMap<String, String> converDigestToMap (List<String> list) {

        HashMap<String, String> hashMap = null;

        if (list == null || list.size() <= 0)
            return hashMap;

        hashMap = new HashMap<String, String>();

        for (String item : list) {

            String[] strs = item.split(",");
            if (strs == null)
                continue;

            for (int ii = 0; ii < strs.length; ++ii) {

                String[] subs = strs[ii].split("=");
                if (subs == null || subs.length != 2)
                    continue;

                hashMap.put(subs[0].trim(), subs[1].trim().replace("\"", ""));
            }
        }


        return hashMap;
    }

    /**
     * Exceptions, including a null connection, are logged and leave the result null. A null result
     * may trigger one retry with mFisrt false. Both dual-type branches of isNeedSendWithOtherPort
     * require mFisrt, so they cannot fire a second time. The loopback branch instead depends on
     * BaseExInfo giving a URL without "https" once mConnType becomes ONLY_HTTP.
     */
    public Object sendCommand(String url, HashMap<String, String> postParas,
                              HashMap<String, String> headers, String method) {

        Object returnObject = null;

        try
        {
            HttpURLConnection httpURLConnection = getHttpURLConnection(url,postParas, headers, method);

            returnObject = getResponseData(httpURLConnection);

            httpURLConnection.disconnect();
        }
        catch (Exception e)
        {
            LogError("doHttpPostRetByte", e);
        }

        try {
            // genCommandString runs again here, so it reflects the current mFisrt and overwrites
            // the recorded command.
            if (returnObject == null && isNeedSendWithOtherPort(genCommandString(url))) {
                mFisrt = false;
                returnObject = sendCommand(url, postParas, headers, method);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recorded even when null, replacing any data from an earlier command with this CmdResult.
        keepResponseData(returnObject);

        return returnObject;
    }

    /**
     * The connection is left open so the returned stream stays readable, and the caller must close
     * the stream. mResponseCode is updated here so getResponseCode reports this request.
     */
    public InputStream getStream(String url) {

        InputStream inputStream = null;
        try
        {
            HttpURLConnection httpURLConnection = getHttpURLConnection(url, null, null, METHOD_GET);
            mResponseCode = httpURLConnection.getResponseCode();
            httpURLConnection.getContentType();
            inputStream = getStreamWithConn(httpURLConnection);
        }
        catch (Exception e)
        {
            LogError("getStream", e);
        }
        return inputStream;
    }

    public int getResponseCode () {

        return mResponseCode;
    }

    /**
     * For a non-200 status the error stream is preferred. Falling back to getInputStream on a 4xx
     * or 5xx status usually throws, which is caught and gives null.
     */
    public InputStream getStreamWithConn(HttpURLConnection httpURLConnection) {

        if (httpURLConnection == null)
            return null;

        InputStream inputStream = null;

        try {

            int nCode = httpURLConnection.getResponseCode();

            keepResponseCode(nCode);
            if (nCode == HttpURLConnection.HTTP_OK) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                inputStream = httpURLConnection.getErrorStream();
                inputStream = inputStream != null ? inputStream : httpURLConnection.getInputStream();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogError("getStream", e);
        }

        return inputStream;
    }

    /**
     * Splits each entry at its first "=": "a=b=c" gives key "a" and value "b=c", and an entry with
     * no "=" maps to "". Null entries are skipped; a null or empty list gives null.
     */
    protected Map<String, String> listToMap(List<String> list) {

        if (list == null || list.size() == 0)
            return null;

        Map<String, String> map = new HashMap<String, String>();
        for (int i=0; i<list.size(); i++) {

            String string = list.get(i);
            if (string == null)
                continue;

            int index = string.indexOf("=");
            if (index >= 0)
                map.put(string.substring(0,index), string.substring(index+1));
            else
                map.put(string, "");
        }

        return map;
    }

    /*
	 * url : http://host:port/params
	 * */
    protected String makeURL(String url, Map<String, Object> params) {

        if (params == null)
            return url;

        StringBuilder stringBuilder = new StringBuilder(url);

        int index = stringBuilder.indexOf("?");
        if (index < 0) {
            stringBuilder.append('?');
        }

        for (String key : params.keySet()) {
            stringBuilder.append('&');
            stringBuilder.append(key);
            stringBuilder.append('=');
            stringBuilder.append(params.get(key).toString());
        }

        return stringBuilder.toString().replace("?&", "?");
    }

    /**
     * Checks that every key=value pair of the command's query appears in the reply lines. Pairs
     * without exactly one "=" are skipped, keys absent from the list are ignored, and an empty
     * query passes. Keys match by substring, so key "id" also matches an "essid=..." line. list
     * must be non-null.
     */
    protected boolean checkResult (String commandString, List<String> list) {

        boolean bSame = true;
        int index = commandString.indexOf("?");
        if (index>= 0)
            commandString = commandString.substring(index+1);

        int size = list.size();

        if (commandString != null && commandString.length() > 0) {

            String[] subStrings = commandString.split("&");

            for (String subStr : subStrings) {

                if (subStr == null || subStr.length() <= 0)
                    continue;

                String[] strings = subStr.split("=");
                if (strings.length != 2)
                    continue;

                // only the first non-empty line naming this key is compared
                for (int ii = 0; ii < size; ++ii) {

                    String str = list.get(ii);
                    if (str == null || str.length() <= 0)
                        continue;

                    if (str.contains(strings[0])) {

                        // The rest of the line is URL-encoded with the default charset to match
                        // the encoded query. Example: "essid=my net" becomes "essid=my+net", which
                        // contains the pair "essid=my+net".
                        if (str.contains("essid=")) {
                            str = str.replace("essid=", "");
                            str = "essid="+URLEncoder.encode(str);
                        }
                        else if (str.contains("SSID")) {
                            str = str.replace("SSID=", "");
                            str = "SSID="+URLEncoder.encode(str);
                        }

                        if (!str.contains(subStr))
                            bSame = false;
                        break;
                    }
                }

                if (!bSame)
                    break;
            }
        }

        return bSame;
    }

    /**
     * Also stores the message in CmdResult.responseMessage, so every logged error replaces the
     * previous one. A null object is logged as "error object = null".
     */
    protected void LogError(String title, Object object)
    {
        String strMessage = "";
        strMessage = getErrorMessage(object);
        keepResponseMsg(strMessage);
        Log.e(this.TAG, title + " error = " + strMessage);
    }

    /**
     * Decides whether sendCommand retries. An https loopback command stores false for this
     * device's id in the IsHttps preferences and switches to ONLY_HTTP, provided a context and a
     * non-empty id exist. Otherwise a retry happens only while mFisrt is true and the connection
     * type is one of the two dual types.
     */
    private boolean isNeedSendWithOtherPort(String strCommand) {

        boolean bOK = false;

        if (strCommand.contains("127.0.0.1") && strCommand.contains("https")) {
            try {

                if (mBaseExInfo.mContext == null
                        || mBaseExInfo.mMydlinkId == null
                        || mBaseExInfo.mMydlinkId.equals(""))
                    return bOK;

                mBaseExInfo.mContext.getSharedPreferences(IsHttps, 0)
                        .edit().putBoolean(mBaseExInfo.mMydlinkId, false)
                        .commit();

                L.i("tagsecurity", "", "set prefs, mIsHttps=false, cmd=" +strCommand);
                // Changing the shared BaseExInfo here affects every later command from this
                // instance, not only the retry.
                mBaseExInfo.mConnType = BaseExInfo.CONN_TYPE.ONLY_HTTP;
                bOK = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (mBaseExInfo.mConnType == BaseExInfo.CONN_TYPE.BOTH_HTTP_FISRT
                && mFisrt) {

            bOK = true;
        }
        else if (mBaseExInfo.mConnType == BaseExInfo.CONN_TYPE.BOTH_HTTPS_FISRT
                && mFisrt) {
            bOK = true;
        }

        return bOK;
    }

    protected void keepSendCommand (String strCommand) {

        if (mCmdResult != null)
            mCmdResult.sendCommand = strCommand;
    }

    protected void keepResponseCode(int nCode) {

        if (mCmdResult != null)
            mCmdResult.responseCode = nCode;
    }

    protected void keepResponseMsg (String strMsg) {

        if (mCmdResult != null)
            mCmdResult.responseMessage = strMsg;
    }

    protected void keepResponseData (Object object) {

        if (mCmdResult != null)
            mCmdResult.responseData = object;
    }

    /**
     * Replaces the held result and notifies the listener on the calling thread before returning.
     */
    protected void keepCmdResult(CmdResult result){
        this.mCmdResult = result;
        if (mResultListener != null) {
            mResultListener.onCmdRcv(result);
        }
    }

    public void setResultListener (ICmdListener listener) {

        this.mResultListener = listener;
    }

    public CmdResult getCmdResult () {

        return mCmdResult;
    }

    /**
     * Any Exception gives its getMessage(), which may be null, and any other non-null object gives
     * toString(). If anything throws, the fallback text is returned.
     */
    protected String getErrorMessage(Object object) {

        String strMessage = "get Exception message fail";
        try {
            if (object == null)
                strMessage = "error object = null";
            else if (SocketTimeoutException.class.isInstance(object))
                strMessage = ((SocketTimeoutException)object).getMessage();
            else if (Exception.class.isInstance(object))
                strMessage = ((Exception)object).getMessage();
            else if (IOException.class.isInstance(object))
                strMessage = ((IOException)object).getMessage();
            else if (UnsupportedEncodingException.class.isInstance(object))
                strMessage = ((UnsupportedEncodingException)object).getMessage();
            else if (KeyStoreException.class.isInstance(object))
                strMessage = ((KeyStoreException)object).getMessage();
            else if (CertificateException.class.isInstance(object))
                strMessage = ((CertificateException)object).getMessage();
            else if (UnrecoverableKeyException.class.isInstance(object))
                strMessage = ((UnrecoverableKeyException)object).getMessage();
            else if (NoSuchAlgorithmException.class.isInstance(object))
                strMessage = ((NoSuchAlgorithmException)object).getMessage();
            else if (KeyManagementException.class.isInstance(object))
                strMessage = ((KeyManagementException)object).getMessage();
            else
                strMessage = object.toString();
            
        } catch (Exception e) {
            
        }
        
        return strMessage;
    }

    /**
     * <p>Description:根据Tag得到相应的对象  例如 status.dev.smartmon  返回smartmon。</p>
     *
     * @param strTag  标签
     * @param map  保存所有返回命令的对象
     * @return     对象
     */
    public static Object getObjectByTag (String strTag, HashMap<String, Object> map) {

        if (map != null && strTag != null)
            return getObjectByTag (map, strTag);

        return null;
    }

    /**
     * <p>Description:根据Tag得到相应的对象  例如 status.dev.smartmon  返回smartmon。</p>
     *
     * @param map  保存所有返回命令的对象
     * @param strTag  标签
     * @return     对象
     */
    private static Object getObjectByTag (HashMap<String, Object> map, String strTag) {

        if (map == null || strTag == null)
            return null;

        if (strTag.contains(".")) {
            String header = strTag.substring(0, strTag.indexOf("."));
            header += ".";
            return getObjectByTag((HashMap<String, Object>)map.get(header.substring(0, header.length()-1)), strTag.replace(header, "") );
        }
        else {
            return map.get(strTag);
        }
    }

    /**
     * Generate a random hex string from the given number of random bytes
     * @param len number of random bytes
     */
    private String getRandomHexString (int len) {

        SecureRandom r = new SecureRandom();
        byte[] bytes = new byte[len];
        r.nextBytes(bytes);
        return byteArray2String(bytes, "");
    }

    /**
     * byte array convert to string
     */
    private String byteArray2String(byte[] bs, String strSplit) {

        StringBuilder builder = null;
        if (bs == null)
            return null;

        builder = new StringBuilder();

        for (byte temp : bs)
            builder.append(String.format("%02x" + strSplit, temp));

        return builder.toString();
    }

}
