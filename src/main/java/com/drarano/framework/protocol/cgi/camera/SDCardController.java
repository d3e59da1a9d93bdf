/*
 * Sends SD card commands to the camera's CGI interface: status, formatting, the recorder's
 * full-card action, paged video listings, download URLs, deletion, and music upload, listing and
 * playback. Each asynchronous method starts its own thread, builds a command path, runs it through
 * inherited request helpers, writes the outcome into the inherited mCmdResult, and passes that
 * same object to the listener from the worker thread. Every command writes into that one object,
 * so a field a command does not set keeps whatever an earlier command left there. Formatting falls
 * back to a direct Apache HttpClient GET when the inherited sendCommand returns null.
 */
package com.drarano.framework.protocol.cgi.camera;

import com.drarano.framework.protocol.common.BaseHttpURLConnEx;
import com.drarano.framework.protocol.common.CmdResult;
import com.drarano.framework.protocol.common.ICmdListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Singleton controller: the constructor is private and the one instance comes from getInstance.
 */
public class SDCardController extends CameraBaseController
{
	public static final String SDSTATUS = "status";
	public static final String SDSTATUS_READY = "ready";
	public static final String SDSTATUS_RECORDING = "recording";
	public static final String SDSTATUS_FORMATTING = "formatting";
	public static final String SDSTATUS_INVALID = "invalid";
	public static final String SDSTATUS_NEED_REINIT = "need_reinitialize";
	public static final String SDSTATUS_FULL = "full";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_PICTURE = "picture";
	public static final String TGA_SHUFFLE = "shuffle";
	/**
	 * Number of entries each playback list helper asks for per page, sent as the pagesize
	 * parameter.
	 */
	public static final int PAGESIZE = 20;
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static SDCardController mInstance = null;
	/**
	 * Relative CGI paths; makeURL adds query parameters to them and the inherited request and URL
	 * helpers turn them into full requests.
	 */
	private String CMD_SDCARD = "/config/sdcard.cgi";
	/**
	 * Already carries its query string, so it is passed to sendCommand and genCommandString
	 * unchanged.
	 */
	private String CMD_SDCARD_FORMAT = "/config/sdcard_format.cgi?format=go";
	private String CMD_SDCARD_LIST = "/config/sdcard_list.cgi";
	private String CMD_SDCARD_DOWNLOAD = "/config/sdcard_download.cgi";
	private String CMD_SDCARD_DELETE = "/config/sdcard_delete.cgi";
	private String CMD_SDCARD_MUSIC_UPLOAD = "/music/sdcard_upload.cgi";
	private String CMD_SDCARD_MUSIC_LIST = "/music/sdcard_music_list.cgi";
	private String CMD_SDCARD_MUSIC_PLAY = "/music/sdcard_play.cgi";	
	
	public static final String TAG_NUM = "num";
	public static final String TAG_VIDEO = "video";
	public static final String TAG_PICTURE = "picture";
	public static final String TAG_LOOP = "loop";
	public static final String TAG_TIMER = "timer";
	public static final String TAG_TYPE = "type";
	public static final String TAG_PATH = "path";
	public static final String TAG_FILE = "file";
	public static final String TAG_NAME= "name";
	public static final String TAG_TOTAL = "total";
	public static final String TAG_USED = "used";
	public static final String TAG_FREE = "free";	
	public static final String TAG_SDSTATUS = "sd_status";
	public static final String TAG_ITEMS = "items";
	public static final String TAG_PAGE = "page";
	public static final String TAG_PAGESIZE = "pagesize";
	public static final String TAG_TOTAL_PAGE = "total_page";
	public static final String TAG_TOTAL_FILE = "total_file";
	public static final String TAG_STATUS = "status";
	public static final String TAG_RESULT = "result";
	
	private SDCardController() {
		TAG="SDCardController";
	}
	
	public static SDCardController getInstance(){
		if(mInstance==null){
			mInstance = new SDCardController();
		}
		return mInstance;
	}
	
	/**
	 * Fetches the card status, turns the parsed list into a map with listToMap, and stores it as
	 * responseData; responseCode is not set here.
	 */
	public void getSDCardStatus(final ICmdListener listener){
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					
					String cmd = CMD_SDCARD;
					List result = performHttpAction(cmd);
					Map<String, Object> map = listToMap(result);
					
					mCmdResult.responseData = map;
					
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					e.printStackTrace();
					LogError("getSDCardStatus", e);
				}
				
				// Runs on the worker thread after success or failure alike; with a null listener
				// the result is simply not delivered.
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		};
		thread.start();
	}

	/**
	 * Reads the recorder settings first with performHttpActionForGetSDFullAction, then may read
	 * them again with the XML reader below before reporting.
	 */
	public void getSDFullAction(ICmdListener listener){
		Thread thread = new Thread(){
			private HashMap<String, String> ret = null;
			@Override
			public void run() {
				try { 
					ret = performHttpActionForGetSDFullAction("/cgi/admin/recorder.cgi");
					// A null map or one holding exactly one entry triggers a second read of the
					// same URL, whose map (enable, recycle, keepSpace as present) replaces the
					// first.
					if(ret ==null || ret.size() ==1){
						ret = performHttpActionForSDFullAction("/cgi/admin/recorder.cgi");
					}
					// Set only when neither read throws; on failure only responseMessage changes,
					// so responseCode keeps its previous value.
					mCmdResult.responseCode = CmdResult.RESPONSE_OK;
					mCmdResult.responseData = ret;
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					e.printStackTrace();
					LogError("getSDFullAction", e);
				}
				
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		};
		thread.start();
	}
	

	
	public void setSDFullAction(String fullActionCmd ,ICmdListener listener){
	    // fullActionCmd is appended without URL encoding, so the caller must pass a value that is
	    // already valid in a query string.
	    final String url = "/cgi/admin/recorder.cgi?recycle=" + fullActionCmd;

		Thread thread = new Thread(){
			private Map<String, String> ret;
			@Override
			public void run() {
				try {

					// The response is parsed like a settings read, so the listener gets whatever
					// enable, recycle or keepSpace values the reply contains.
					ret = performHttpActionForSDFullAction(url);
					mCmdResult.responseCode = CmdResult.RESPONSE_OK;				
					mCmdResult.responseData = ret;
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					e.printStackTrace();
					LogError("setSDFullAction", e);
				}
				
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		};
		thread.start();
	}
	
	public void setSDFormat(final ICmdListener listener){
		Thread thread = new Thread() {
			private int responseCode;
			@Override
			public void run() {
				try {
					// First attempt goes through the inherited sendCommand as a GET; a null return
					// is what selects the fallback below.
					Object responseData = sendCommand(CMD_SDCARD_FORMAT, null, null, BaseHttpURLConnEx.METHOD_GET);
					// Fallback: build the full URL, pick a client by scheme, run the GET, and
					// report the HTTP status (for example 200) as both responseCode and
					// responseData.
					if (responseData == null) {
						String commandString = genCommandString(CMD_SDCARD_FORMAT);
						DefaultHttpClient client = getApacheClient(commandString);
						HttpGet get = new HttpGet(commandString);
						HttpResponse response = client.execute(get);
						responseCode = response.getStatusLine().getStatusCode();
						mCmdResult.responseCode = responseCode;
						mCmdResult.responseData = responseCode;
					} else {
						// Copies the current responseCode into responseData, so the listener sees
						// a status number on this path as well.
						mCmdResult.responseData = mCmdResult.responseCode;
					}
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					// Any exception is reported as responseData 404, whatever the real cause, so
					// listeners can compare against a success code.
					mCmdResult.responseData = 404;
					e.printStackTrace();
					LogError("setSDFormat", e);
				}
				
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		
		};
		thread.start();
	}
	
	/**
	 * Chooses the client by a case-sensitive "https" prefix; every other URL, including plain
	 * "http", gets the HTTP-only client.
	 */
	protected DefaultHttpClient getApacheClient(String url) {
		DefaultHttpClient client;
		if (url.startsWith("https")) {
			client = getApacheHttpsClient();
		} else {
			client = getApacheHttpClient();
		}
		return client;
	}

    private DefaultHttpClient getApacheHttpClient() {
		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme is registered, on getHttpPort(), which is why getApacheClient sends
		// https URLs to the other builder.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), getHttpPort()));
		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		DefaultHttpClient ret = new DefaultHttpClient(cm, params);
		// The same mBaseExInfo.mTimeout limits both connecting and waiting for data; stale
		// checking tests a pooled connection before it is reused.
		HttpConnectionParams.setConnectionTimeout(ret.getParams(),
				mBaseExInfo.mTimeout);
		HttpConnectionParams.setSoTimeout(ret.getParams(), mBaseExInfo.mTimeout);
		HttpConnectionParams.setStaleCheckingEnabled(ret.getParams(), true);
		// Credentials are attached only for a non-empty account, and AuthScope.ANY offers them to
		// any host or realm that challenges.
		if (checkAccount()) {
			ret.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(getDeviceAccount(),
							getDevicePassword()));
		}
		return ret;
	}

	/**
	 * Apache http client for HTTPS protocol
	 */
	private DefaultHttpClient getApacheHttpsClient() {
		DefaultHttpClient ret = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// load(null, null) initialises the key store empty, which KeyStore requires before it
			// can be used.
			trustStore.load(null, null);
			SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			// HttpParams
			HttpParams params = new BasicHttpParams();
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// Registers schemes for both HTTP and HTTPS

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), getHttpPort()));
			// Both schemes are registered, each on its own port, so this client can serve http and
			// https URLs.
			registry.register(new Scheme("https", sf, getHttpsPort()));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			ret = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			e.printStackTrace();
			// If any setup step throws, a default DefaultHttpClient is used instead; the timeouts
			// and credentials below are still applied to it.
			ret = new DefaultHttpClient();
		}

		HttpConnectionParams.setConnectionTimeout(ret.getParams(),
				mBaseExInfo.mTimeout);
		HttpConnectionParams.setSoTimeout(ret.getParams(), mBaseExInfo.mTimeout);
		HttpConnectionParams.setStaleCheckingEnabled(ret.getParams(), true);
		if (checkAccount()) {
			ret.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(getDeviceAccount(),
							getDevicePassword()));
		}
		return ret;
	}

	/**
	 * True only when the device account is non-null and non-empty.
	 */
	private boolean checkAccount() {
		String account = getDeviceAccount();
		return !(account == null || account.length() == 0);
	}
	/**
	 * Routes socket creation through its own TLS SSLContext, set up in the constructor, instead of
	 * the parent's.
	 */
	class SSLSocketFactoryEx extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			TrustManager tm = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			};
			sslContext.init(null, new TrustManager[] { tm }, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers a TLS socket over an already connected socket, as the connection manager asks
			// for when tunnelling.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
	
	/* SDCard list start */
	public void getSDCardList(final Map<String, Object> parameter, final ICmdListener listener){
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					
					// Generic listing call: makeURL turns the parameter map into the query, so the
					// helpers below differ only in the map they build.
					String cmd = makeURL(CMD_SDCARD_LIST, parameter);
					List result = performHttpAction(cmd);
					Map<String, Object> map = listToMap(result);
					
					mCmdResult.responseData = map;
					
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					e.printStackTrace();
					LogError("getSDCardList", e);
				}
				
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		};
		thread.start();
	}

	/**
	 * Top-level video listing; for page 2 the query carries type=video, pagesize=20 and page=2, in
	 * HashMap order.
	 */
	public void getSDPlaybackDateList(int page,ICmdListener listener){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(TAG_TYPE, TYPE_VIDEO);
		map.put(TAG_PAGESIZE ,PAGESIZE);
		map.put(TAG_PAGE, page);
		getSDCardList(map, listener);
	}
	
	public void getSDPlaybackTimeList(String dateFolder,int page,ICmdListener listener){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(TAG_TYPE, TYPE_VIDEO);
		map.put(TAG_PAGESIZE ,PAGESIZE);
		map.put(TAG_PAGE, page);
		// The folder name is prefixed with a slash, so "d1" becomes path "/d1".
		map.put(TAG_PATH, "/" + dateFolder);
		getSDCardList(map, listener);
	}
	
	/**
	 * Builds the same query as the time list; only the folder the caller passes differs.
	 */
	public void getSDPlaybackClipList(String timeFolder,int page,ICmdListener listener){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(TAG_TYPE, TYPE_VIDEO);
		map.put(TAG_PAGESIZE ,PAGESIZE);
		map.put(TAG_PAGE, page);
		map.put(TAG_PATH, "/" + timeFolder);
		getSDCardList(map, listener);
	}
	
	/**
	 * Builds a URL without any network call; the four download methods build the same map and
	 * differ only in the inherited string builder applied at the end.
	 */
	public String getSDPlaybackDownloadUrl(String dateTimeFolder, String aviName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(TAG_TYPE, TYPE_VIDEO);
		map.put(TAG_PATH, "/" + dateTimeFolder);
		map.put(TAG_FILE, aviName);
		return genStreamCommandString(makeURL(CMD_SDCARD_DOWNLOAD, map));
	}
    
    public String getPlayerSDPlaybackDownloadUrl(String dateTimeFolder, String aviName) {
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put(TAG_TYPE, TYPE_VIDEO);
    	map.put(TAG_PATH, "/" + dateTimeFolder);
    	map.put(TAG_FILE, aviName);
    	return genPlayerStreamCommandString(makeURL(CMD_SDCARD_DOWNLOAD, map));
   	}   
    
    public String getSDPlaybackDownloadHttpsUrl(String dateTimeFolder, String aviName) {
    	Map<String, Object> map = new HashMap<String, Object>();
        map.put(TAG_TYPE, TYPE_VIDEO);
        map.put(TAG_PATH, "/" + dateTimeFolder);
        map.put(TAG_FILE, aviName);
        return genStreamCommandHttpsString(makeURL(CMD_SDCARD_DOWNLOAD, map));
    }
    
    public String getPlayerSDPlaybackDownloadHttpsUrl(String dateTimeFolder, String aviName) {
    	Map<String, Object> map = new HashMap<String, Object>();
        map.put(TAG_TYPE, TYPE_VIDEO);
        map.put(TAG_PATH, "/" + dateTimeFolder);
        map.put(TAG_FILE, aviName);
        return genPlayerStreamCommandHttpsString(makeURL(CMD_SDCARD_DOWNLOAD, map));
   	}    
	
	/**
	 * The caller's map goes to makeURL unchanged, so it must hold every parameter the delete
	 * command needs.
	 */
	public void deleteFilesFromSDPlaybackList(final Map<String, Object> parameter, final ICmdListener listener){
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					
					String cmd = makeURL(CMD_SDCARD_DELETE, parameter);
					List result = performHttpAction(cmd);
					Map<String, Object> map = listToMap(result);
					mCmdResult.responseData = map;
					
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					e.printStackTrace();
					LogError("deleteFilesFromSDPlaybackList", e);
				}
				
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		};
		thread.start();
	}

	/**
	 * Percentage of space used, truncated toward zero: total "8000" and used "2000" give
	 * 2000*100/8000 = 25. A missing key throws NullPointerException; total "0" makes the float
	 * division Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
	 */
	private int parseSDUsed(HashMap<String,String> map){
		String stotal =map.get("total");
		String sused = map.get("used");		
				
		float fVal  =   Float.parseFloat(stotal); 
		float fVal2  =   Float.parseFloat(sused);
		return (int)(( (fVal2 * 100)/fVal));
	}
	/**
	 * Pull-parses the recorder XML into a map of element name to text. Any failure records
	 * responseMessage and is rethrown unchecked, so the calling thread's catch block handles it.
	 */
	private HashMap<String, String> performHttpActionForSDFullAction(String cmd){
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		try{
			InputStream responseStream = getStream(cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(reader);
			
			final String START_ELEMENT_MAIL = "record";
			final String ENABLED = "enable";

		      int eventType = parser.getEventType();

	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            String tag = parser.getName();
	            switch (eventType) {
	                case XmlPullParser.START_DOCUMENT:

	                	// START_DOCUMENT starts a fresh map, so only values from this response are
	                	// returned.
	                	map = new HashMap<String, String>();

	                    break;

	                case XmlPullParser.START_TAG:

	                	if(tag.equals(START_ELEMENT_MAIL)){

		                	// nextTag skips whitespace and throws if text other than whitespace
		                	// follows <record>; tag is updated so the check below tests the
		                	// element moved to, not <record>.
		                	parser.nextTag();
		                    tag = parser.getName();
		                	// Only an <enable> that is the first child of <record> is stored;
		                	// after nextText the parser sits on its end tag.
		                	if(ENABLED .equals(tag)){
		                		String enabled= parser.nextText();
		                		map.put(tag,enabled);
		                	}
	                	}
	                	
	                	// recycle and keepSpace are taken wherever they appear; a repeated element
	                	// overwrites the earlier value.
	                	if(tag.equals("recycle") || tag.equals("keepSpace")){
	                		
	                		String enabled= parser.nextText();
	                		map.put(tag,enabled);
	                		
	                	}
	                	
	                	
	                	break;
	                case XmlPullParser.END_TAG:

	                	break;

	                default:
	                	break;
	            }

	            eventType = parser.next();
	        }
			   
			
		}catch (Exception e) {
			mCmdResult.responseMessage = getErrorMessage(e);
			e.printStackTrace();
			LogError("getSDcardRecordInfoEx", e);
			// Wrapping in RuntimeException lets this method throw without declaring checked
			// exceptions while still reaching the callers' catch blocks.
			throw new RuntimeException(e);
		}
		return map;
	}
	
	
	/* SDCard list end */

	/*sdcard  music start*/
	public void setSDCardMusicUpload(final String path,final String fileName,final String sdCardUrl, final ICmdListener listener){
		
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					// path and fileName are URL-encoded as UTF-8 before being appended to the
					// upload query.
					String cmd = CMD_SDCARD_MUSIC_UPLOAD + "?path=" + URLEncoder.encode(path, "UTF-8") +
							 "&filename=" + URLEncoder.encode(fileName, "UTF-8");
					// The inherited performHttpPostFile receives sdCardUrl and fileName along with
					// the command.
					Object result = performHttpPostFile(cmd, sdCardUrl, fileName);					
				
					// Only a List result becomes the response map; any other result leaves
					// responseData untouched, yet the code is still set to OK below.
					if(result !=null && (result instanceof List<?>)){
						Map<String, Object> map = listToMap((List) result);
						mCmdResult.responseData = map;
					}
					mCmdResult.responseCode=CmdResult.RESPONSE_OK;
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					e.printStackTrace();
					LogError("setSDCardMusicUpload", e);
				}
				
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		};
		thread.start();
	}
	
	
	public void setSDCardMusicList( final Map<String, Object> parameter, final ICmdListener listener){
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {					
					// The caller's map forms the query unchanged, as in the SD card listing.
					String cmd = makeURL(CMD_SDCARD_MUSIC_LIST, parameter);
					List result = performHttpAction(cmd);
					
					Map<String, Object> map = listToMap(result);
					mCmdResult.responseData = map;
					
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					e.printStackTrace();
					LogError("setSDCardMusicList", e);
				}
				
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		};
		thread.start();
		
	}
	/*sdcard music end*/
	
	// SDCard Music Play Start
	public void sdcardMusicPlay( final Map<String, Object> parameter, final ICmdListener listener){
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {					
					// Play options come entirely from the caller's map; the reply is reduced to a
					// map like the other list-based commands.
					String cmd = makeURL(CMD_SDCARD_MUSIC_PLAY, parameter);
					List result = performHttpAction(cmd);
					
					Map<String, Object> map = listToMap(result);
					mCmdResult.responseData = map;
					
				} catch (Exception e) {
					mCmdResult.responseMessage = getErrorMessage(e);
					e.printStackTrace();
					LogError("sdcardMusicPlay", e);
				}
				
				if(listener !=null)
					listener.onCmdRcv(mCmdResult);
			}
		};
		thread.start();
		
	}
	// SDCard Music Play End
}
