/*
 * Implements a client for an HTTP file-server API whose commands live under the "dws/api" path.
 * Login runs in two steps. loginM1 fetches a uid, a challenge and the server version. loginM3
 * posts an HMAC of id plus challenge, keyed with the password, and receives the session key that
 * later signs every command token. Each command method builds a SimpleConnAdapter and HttpConn
 * with a uid cookie, an id parameter and a "tok" parameter, then parses the reply with DrwsParser
 * and reports failures to mListener through sendError. Synchronous commands bump a shared counter
 * in RspCmdObservable, and the idle flag turns true when that counter drops back to zero.
 * Transfers run on DrwsUpload/DrwsDownload tasks or through DownloadManager, whose completion
 * broadcasts reach the listener through mHandler.
 */
package com.drarano.srd1.lib.protocol.drws;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarano.srd1.lib.misc.Base64;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.net.HttpConn;
import com.drarano.srd1.lib.net.HttpConnResponse;
import com.drarano.srd1.lib.protocol.drws.data.DrwsDirInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.drarano.srd1.lib.protocol.drws.data.DrwsM2Data;
import com.drarano.srd1.lib.protocol.drws.data.DrwsM4Data;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsSvrInfo;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForAddDir;
import com.drarano.srd1.lib.protocol.drws.param.ParamForCopyFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForDelFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForGetDirectServer;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListDir;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListGategory;
import com.drarano.srd1.lib.protocol.drws.param.ParamForMoveFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForRenameFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DrwsProtocol implements Observer {
	/**
	 * Version thresholds compared against getDrwsVer: from 200 isNewDrwsAPI is true, and from 201
	 * every command signs its token with genTokenV201 over the full query instead of genToken.
	 */
	public static final int API_VER = 200;
	public static final int API_VER_201 = 201;
	public static final int API_VER_202 = 202;
	/**
	 * Request ids handed to HttpConn so each connection is tagged with the command that opened it.
	 */
	public static final int ID_LOGIN_M1 = 1;
	public static final int ID_LOGIN_M3 = 2;	
	public static final int ID_LIST_ROOT = 3;
	public static final int ID_LIST_FILE = 4;
	public static final int ID_LIST_CATEGORY=5;
	public static final int ID_LIST_DIR = 6;
	public static final int ID_ADD_DIR = 7;
	public static final int ID_DEL_FILE = 8;
	public static final int ID_RENAME = 9;
	public static final int ID_MOVE_FILES = 10;
	public static final int ID_COPY_FILES = 11;
	public static final int ID_GET_FILE = 12;
	public static final int ID_UPLOAD_FILE = 13;
	public static final int ID_GET_DIRECT_SERVER = 14;
	/**
	 * Path prefix shared by request URLs and by the strings genToken and genTokenV201 sign, so
	 * both must use the same value.
	 */
	public static final String SYMBOL = "dws/api";
	public static final String CONTENT_TYPE="application/x-www-form-urlencoded";
	public static final String LOGIN = "Login";
	public static final String LIST_ROOT="ListRoot";
	public static final String LIST_FILE="ListFile";
	public static final String LIST_DIR="ListDir";
	public static final String LIST_CATEGORY="ListCategory";
	public static final String GET_FILE = "GetFile";
	public static final String UPLOAD_FILE = "UploadFile";
	public static final String COPY_FILES="CopyFiles";
	public static final String MOVE_FILES="MoveFiles";
	public static final String DEL_FILE="DelFile";
	public static final String RENAME_FILE="RenameFile";
	public static final String ADD_DIR = "AddDir";
	public static final String GET_DIRECT_SERVER = "GetDirectServer";
	/**
	 * Milliseconds used for connect and read timeouts during login and GetDirectServer; with
	 * 10000, a silent server fails after ten seconds.
	 */
	public static final int TIMEOUT=10000;
	/**
	 * Static, so every DrwsProtocol instance sees the same running transfer tasks; uploadFile and
	 * getFile reuse a task that is still running instead of starting another.
	 */
	static DrwsDownload mDrwsDownload;
	static DrwsUpload mDrwsUpload;
	/**
	 * Filled by loginM3; its key signs every token, so any command issued before a successful
	 * loginM3 fails when the key is read.
	 */
	DrwsM4Data mM4Data;
	/**
	 * Filled by loginM1 with the uid sent as cookie, the challenge used by loginM3 and the version
	 * string read by getDrwsVer.
	 */
	DrwsM2Data mM2Data;
	/**
	 * Maps a DownloadManager enqueue id to the caller's file ID; the receiver uses that ID to look
	 * up the paths below, and cancelWithDM scans it by value.
	 */
	HashMap<Long,Integer> mMapDM = null;
	DownloadManager mDownloadManager;
	HashMap<Integer,String>mMapRemotePath = null;
	HashMap<Integer,String>mMapLocalPath = null;
	/**
	 * Replaced by every command that takes a listener, so sendError always reports to whichever
	 * listener the most recent such call supplied.
	 */
	IDrwsListener mListener = null;
	/**
	 * Connection settings used by every request; init or setLoginData overwrite these defaults.
	 */
	String mId="admin";
	String mPwd="12345678";
	String mIP="192.168.0.1";
	String mPort="80";
	/**
	 * Set only by init; while false, doLogin makes no network call and returns 1, the same value a
	 * successful login returns.
	 */
	boolean mbInit = false;
	// last known driver version, used while no login data is available
	Integer KeepVer = 0;
	/**
	 * DownloadManager ids still waiting for a completion broadcast; DownloadReceiver removes each
	 * id as its download finishes, and cancelAllWitDM removes every listed download.
	 */
	List<Long> mArrId;
	/**
	 * Turned false by RspCmdObservable.addCount and back to true by update once the command
	 * counter returns to zero.
	 */
	boolean mIsDrwsIdle = true;
	/**
	 * Message "what" codes that mHandler uses to pick between the completion callback and the
	 * error callback.
	 */
	private final int ID_TASK_COMPLETED = 1;
	private final int ID_TASK_ERROR = 2;
	/**
	 * Counts synchronous commands in flight; created in the constructor, while this object
	 * registers as its observer only after a successful login.
	 */
	RspCmdObservable rspCmdObservable = null;	
	
	/**
	 * Carries one finished download's ID, paths, failure reason and listener from DownloadReceiver
	 * through sendMsg to mHandler.
	 */
	private class MsgObj{
		int mId;
		String mRemotePath;
		String mLocalPath;
		String mReason;
		IDrwsListener listener;
	}
	
	/**
	 * Only the observable is created here; download maps and credentials stay unset until init
	 * runs.
	 */
	public DrwsProtocol(){
		rspCmdObservable = new RspCmdObservable();
	}
	
  /**
   * A Handler built with no Looper argument binds to the thread that constructs this object, so
   * that thread needs a Looper and all download callbacks run on it.
   */
  Handler mHandler = new Handler(){
	  @Override
	  public void handleMessage(Message msg) {
		  super.handleMessage(msg);
		  MsgObj msgObj = (MsgObj)msg.obj;
		  String localPath = msgObj.mLocalPath;
		  if(localPath.contains("file://"))
			  msgObj.mLocalPath = localPath.replace("file://", "");
		 // Any other message code is ignored, and neither listener callback runs.
		 switch(msg.what )
		 {
		 case ID_TASK_COMPLETED:
			 msgObj.listener.taskCompleted(msgObj.mId,msgObj.mRemotePath,msgObj.mLocalPath );
			 break;
		 case ID_TASK_ERROR:
			 msgObj.listener.error(msgObj.mId, msgObj.mReason);	
			 break;
		}
	}
  };
  
  /**
   * Sends the given code straight to the current listener; nothing happens when no listener is
   * set.
   */
  private void sendError(int errNo,String strErrDesc)
  {
  		  
	  if(mListener != null)
	  {
	  	  mListener.error(errNo,strErrDesc);
	  }
  }
  
  
  /**
   * Turns free text, either a literal code or a whole response body, into a numeric error by
   * checking for each known code in the listed order, so the first match wins. For example, "9002"
   * becomes error(9002, "9002"), while a body that contains no listed code, or a null text,
   * reaches no callback at all.
   */
  private void sendError(String strErrDesc)
  {
  		  
	  if(mListener != null)
	  {
		  if(strErrDesc != null )
		  {
			// Matching is by substring, so a body containing "15001" also reports 5001.
			if(strErrDesc.contains("5001"))
				mListener.error(5001,strErrDesc);
			else if(strErrDesc.contains("5002"))
				mListener.error(5002,strErrDesc);
			else if(strErrDesc.contains("5003"))
				mListener.error(5003,strErrDesc);
			else if(strErrDesc.contains("5004"))
				mListener.error(5004,strErrDesc);
			else if(strErrDesc.contains("5005"))
				mListener.error(5005,strErrDesc);
			else if(strErrDesc.contains("5006"))
				mListener.error(5006,strErrDesc);
			else if(strErrDesc.contains("5007"))
				mListener.error(5007,strErrDesc);
			else if(strErrDesc.contains("5008"))
				mListener.error(5008,strErrDesc);
			else if(strErrDesc.contains("5009"))
				mListener.error(5009,strErrDesc);
			else if(strErrDesc.contains("5010"))
				mListener.error(5010,strErrDesc);
			else if(strErrDesc.contains("5011"))
				mListener.error(5011,strErrDesc);
			else if(strErrDesc.contains("5015"))
				mListener.error(5015,strErrDesc);
			else if(strErrDesc.contains("5101"))
				mListener.error(5101,strErrDesc);
			else if(strErrDesc.contains("5102"))
				mListener.error(5102,strErrDesc);
			else if(strErrDesc.contains("5103"))
				mListener.error(5103,strErrDesc);
			else if(strErrDesc.contains("5104"))
				mListener.error(5104,strErrDesc);
			else if(strErrDesc.contains("5105"))
				mListener.error(5105,strErrDesc);
			else if(strErrDesc.contains("5106"))
				mListener.error(5106,strErrDesc);
			else if(strErrDesc.contains("9001"))
				mListener.error(9001,strErrDesc);
			else if(strErrDesc.contains("9002"))
				mListener.error(9002,strErrDesc);
			else if(strErrDesc.contains("9003"))
				mListener.error(9003,strErrDesc);
			else if(strErrDesc.contains("9004"))
				mListener.error(9004,strErrDesc);
			else if(strErrDesc.contains("9005"))
				mListener.error(9005,strErrDesc);
			else if(strErrDesc.contains("9006"))
				mListener.error(9006,strErrDesc);
			else if(strErrDesc.contains("9007"))
				mListener.error(9007,strErrDesc);
			else if(strErrDesc.contains("9008"))
				mListener.error(9008,strErrDesc);
			else if(strErrDesc.contains("9009"))
				mListener.error(9009,strErrDesc);
			else if(strErrDesc.contains("9010"))
				mListener.error(9010,strErrDesc);
			else if(strErrDesc.contains("9101"))
				mListener.error(9101,strErrDesc);
			else if(strErrDesc.contains("9102"))
				mListener.error(9102,strErrDesc);
		  }
	  }
  }
  
  /**
   * Builds the "filenames" value. Each name is first URL-decoded, then all are quoted and joined
   * into a bracketed list, and the whole list is URL-encoded again with spaces as %20. For
   * example, ["a%20b.txt", "c"] becomes ["a b.txt","c"] and then %5B%22a%20b.txt%22%2C%22c%22%5D.
   * An encoding exception leaves the result as an empty string.
   */
  private String fmtStr(ArrayList<String> arrayList)
  {
	  String sRet="";
	  try {
		  String strFmt = "[";
		  int i = 0;
		  for (String strItem :arrayList ) 
		  {
			  // URLDecoder also turns a literal "+" in a name into a space before the quoting
			  // step.
			  String strValue = URLDecoder.decode(strItem,"utf-8");
			  if(i > 0 )
				  strFmt = strFmt + ",";	
			  strFmt = strFmt + "\"" + strValue + "\"";
			  i++;
		  }
		  
		  strFmt = strFmt + "]";
		  // URLEncoder writes spaces as "+", so the replace below rewrites them as %20 to keep
		  // spaces distinct from a literal "+".
		  sRet = URLEncoder.encode(strFmt,"utf-8");
		  sRet = sRet.replace("+", "%20");
	
	} catch (UnsupportedEncodingException e) {
		
	}
	  
	  return sRet;
  }

  /**
   * Returns false as soon as any argument is null or empty; called with no arguments, it returns
   * true.
   */
  private boolean checkString(String ... strArrayChk)
  {
	  for (String strChk : strArrayChk) 
	  {
		if (strChk == null || strChk.length() == 0 )
		{
			return false;
		}
		
	}
	 return true; 
  }
  
  /**
   * First login step: an unauthenticated Login request. It returns 1 when the parsed status is
   * "ok" and a challenge came back. Otherwise it returns the server errno, or 9002 when that errno
   * is 0. A network exception, a non-200 reply or a parse failure also yields 9002.
   */
  private long loginM1()
  {
		long err = 9002;
		SimpleConnAdapter adapter;
		String strReci = "";
		int StatusCode = 0; 
		
		
		try {
			
			adapter = new SimpleConnAdapter(mId,mPwd,mIP,mPort);
			adapter.setCmd(LOGIN);
			adapter.setTimeOutForConnect(TIMEOUT);
			adapter.setTimeOutForRead(TIMEOUT);
			HttpConn httpConn = new HttpConn(ID_LOGIN_M1,adapter);	
			HttpConnResponse connResponse = httpConn.execute();
			
			StatusCode = connResponse.getStatusCode();
			strReci = connResponse.getResponseData();
			
			Log.i("tag", "M1="+strReci);
		} catch (Exception e) {
			return err;
		}
		
		// Any HTTP status other than 200 stops here, and mM2Data keeps whatever an earlier login
		// stored.
		if (StatusCode != HttpURLConnection.HTTP_OK)
		{
			return err;	
		}
		
		// The server version is not known until this reply is parsed, so the parser is built with
		// no version.
		DrwsParser drwsParser = new DrwsParser(null);
		try {
			mM2Data = drwsParser.parserLoginData(strReci);
		} catch (Exception e) {
			e.printStackTrace();
			return err;
		}
		
		if(mM2Data.getStatus().equals("ok"))
		{
			if(mM2Data.getChallenge() != "")
			{
				err = 1;
			}
			else
			{
				err = mM2Data.getErrno();
			}
		}
		else
		{
			if(mM2Data.getErrno() == 0)
			{ 
				err = 9002;
			}
			else
			{
				err = mM2Data.getErrno();
			}
		}
		
		return err;
		
  }

  /**
   * Second login step, which needs mM2Data from loginM1. It posts id and an HMAC-MD5 of id plus
   * challenge keyed with the password, sending the uid as cookie. It returns 1 when the parsed
   * status is "ok" and a key came back; otherwise it returns the errno, or 9001 when that errno is
   * 0 or the parse fails. Unlike loginM1, an exception thrown by execute is not caught here and
   * propagates out through doLogin.
   */
  private long loginM3(){
		long err = 9001;
		SimpleConnAdapter adapter;
		String strEncodeHmac = "";
		String strUserName = "";
		// With id "u" and challenge "c", the HMAC input is "uc"; the password never travels in
		// clear in this request.
		strUserName = mId + mM2Data.getChallenge(); //id + challenge
		strEncodeHmac = CommonFun.getHmacMD5Code(strUserName, mPwd);
		String strReci="";
		int iStatusCode;
		
		
		adapter = new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setConnType(HttpConn.ConnType.POST);
		adapter.setCookie("uid="+mM2Data.getUid());
		adapter.setContentType(CONTENT_TYPE);
		adapter.setDoOutput(true);
		adapter.setCmd(LOGIN);
		adapter.setTimeOutForConnect(TIMEOUT);
		adapter.setTimeOutForRead(TIMEOUT);
		HttpConn httpConn = new HttpConn(ID_LOGIN_M3,adapter);	
		httpConn.addParam("id", mId);
		httpConn.addParam("password", strEncodeHmac);
			
		HttpConnResponse connResponse = httpConn.execute();
		strReci = connResponse.getResponseData();
		Log.i("tag", "M3="+strReci);
		iStatusCode = connResponse.getStatusCode();
		
		if (iStatusCode != HttpURLConnection.HTTP_OK)
		{	
			 return err;
		}
		
		// From this reply on, the version reported in M2 decides how DrwsParser reads the data.
		DrwsParser drwsM4Parser = new DrwsParser(mM2Data.getDrwsVer());
		try {
			mM4Data = drwsM4Parser.parserLoginM4Data(strReci);
		} catch (Exception e) {
			e.printStackTrace();
			return err;
		}
		
		if(mM4Data.getStatus().equals("ok"))
		{
			if(mM4Data.getKey() != "")
			{
				err = 1;
			}
			else
			{
				err=9001;
			}
		}
		else
		{
			if(mM4Data.getErrno() == 0)
			{ 
				err = 9001;
			}
			else
			{
				err = mM4Data.getErrno();
			}
		}
		
		return err;
	}

  /**
   * Wraps a key and value as a form pair; the wrappers use it to collect request parameters.
   */
  public NameValuePair setKeyValue(String  key,String  value)
  {
	 return new BasicNameValuePair(key,value);
  }

  /**
   * Replaces the credentials and address for later requests; it neither clears the session data
   * nor sets mbInit, so init must still have run before doLogin logs in with these values.
   */
  public void setLoginData(String strId,String strPwd,String strIP,String strPort)
  {
	  	mId = strId;
		mPwd= strPwd;
		mIP=strIP;
		mPort = strPort;
	  
  }
	
	/**
	 * Must run before any command. It rejects a null listener, copies the settings, recreates the
	 * download bookkeeping and logs in, returning doLogin's code, where 1 means success. Calling
	 * it again discards the maps, so completion broadcasts for earlier downloads no longer find
	 * their paths.
	 */
	public long init(SettingInfo info, IDrwsListener listener) throws Exception{
		long iErrNo = 0;

		
		if(listener == null)
		{
			throw new Exception("listener is null");
		}
		
		mListener = listener;
		mId=info.getId();
		mPwd =info.getPwd();
		mIP=info.getIp();
		mPort= info.getPort().toString();		
		mbInit = true;
		// initialise all download maps
		mArrId = new ArrayList<Long>();
		mMapDM = new HashMap<Long,Integer>();
		mMapRemotePath = new HashMap<Integer,String>();
		mMapLocalPath = new HashMap<Integer,String>();
		
		// Logs in at once, so the result is 1 or a server or transport error code, and a loginM3
		// exception escapes to the caller.
		iErrNo = doLogin();

		return iErrNo;
	}	
	
	/**
	 * Runs loginM1 and runs loginM3 only when the first step returned 1. On success it registers
	 * this object with rspCmdObservable; java.util.Observable ignores a repeat registration, so
	 * logging in again adds no second observer.
	 */
	public long doLogin()
	{
		long iErrNo = 0;
		
		if(!mbInit)
		{
			iErrNo = 1; 
		}
		else
		{
			iErrNo=loginM1();
			if(iErrNo == 1)
			{
				iErrNo = loginM3();
			}
		}
		if(iErrNo==1)
		{
			rspCmdObservable.addObserver(this);
		}
		return iErrNo;
	}	
	/**
	 * Token scheme for servers older than 201. It signs "/dws/api/<cmd>?id=<id>" followed by a
	 * 32-character random nonce, using the session key, and returns the nonce followed by the
	 * digest. For cmd ListRoot and id "u", the signed text is "/dws/api/ListRoot?id=u" plus the
	 * nonce.
	 */
	public String genToken(String cmd)
	{
		int tokenLen=32;
		String tmp = "/" + SYMBOL + "/" + cmd + "?id=" + mId;
		String nonce=CommonFun.getRandom(tokenLen);
		String key = mM4Data.getKey();
		String digest=CommonFun.getHmacMD5Code(tmp + nonce, key);
		return nonce+digest; 
			
	}
	
	/**
	 * Token scheme for version 201 and later. It signs the command path plus a query rebuilt from
	 * the pairs in list order, name=value joined by "&", with values exactly as passed. For pairs
	 * id=u and volid=1, it signs "/dws/api/ListDir?id=u&volid=1" plus the nonce. Callers fill the
	 * list in the same order they add parameters to HttpConn, so the signed query mirrors the one
	 * sent.
	 */
	public String genTokenV201(String cmd,List <NameValuePair> nvPairs)
	{
		int iPairCount = 0;
		String strPar = "";
		int tokenLen=32;
		String tmp = "";
		String strParRes = "";
		
		if(nvPairs != null)
		{
			Iterator<NameValuePair> it = nvPairs.iterator();
			
			while(it.hasNext()){
				NameValuePair parPai = it.next();
				
				if(iPairCount == 0)
				{
					strPar = parPai.getName() + "=" + parPai.getValue();
				}
				else
				{	
					strPar = strPar + "&" + parPai.getName() + "=" + parPai.getValue();
				}
					iPairCount++;
				}			
		}
		
		// A null or empty list signs the bare path with no "?", which is what uploadFile relies
		// on.
		if(strPar.equals(""))
		{
			tmp = "/" + SYMBOL + "/" + cmd;
		}
		else
		{
			tmp = "/" + SYMBOL + "/" + cmd + "?" + strPar;
		}
		
		String nonce=CommonFun.getRandom(tokenLen);
		String key = mM4Data.getKey();
		String digest=CommonFun.getHmacMD5Code(tmp + nonce, key);
		strParRes = nonce+digest;
		return strParRes; 
			
	}

	/**
	 * Signs a ready-made path and query, adding a leading "/" when absent, so
	 * "dws/api/GetFile?id=u" is signed as "/dws/api/GetFile?id=u" plus the nonce.
	 */
	public String genTokenV201(String strPar)
	{	
		int tokenLen=32;
		String strParRes = "";
		String strAdd = "/";
		if(strPar != null && strPar.length() != 0 ){
			char firstChar = strPar.charAt(0);
			if(firstChar != '/')
			{
				strPar = strAdd + strPar;
			}		
		}		
		String nonce=CommonFun.getRandom(tokenLen);
		String key = mM4Data.getKey();
		String digest=CommonFun.getHmacMD5Code(strPar + nonce, key);
		strParRes = nonce+digest;
		return strParRes; 
			
	}

	/**
	 * Lists the server's root entries with only the id parameter. On adapter or transport failure
	 * it returns null without notifying the listener, and parser errors are only logged, so
	 * callers must treat null as failure.
	 */
	public List<DrwsRootInfo> listRoot()
	{
		
		String strReci ="";
		List<DrwsRootInfo> DrwsRootInfo = null;
		DrwsParser drwsRootInfo = null;
		int iStatusCode = 0;
		
		SimpleConnAdapter adapter;		
		// Every return path below calls decCount once to balance this call; a missing decCount
		// would keep the idle flag false.
		rspCmdObservable.addCount(); 
		try {
			adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
			adapter.setCmd(LIST_ROOT);
			adapter.setCookie("uid="+mM2Data.getUid());
			adapter.setUseCache(true);
			
			
		} catch (Exception e1) {
			
			Log.i("http","listRoot set apapter exception");
			rspCmdObservable.decCount(); 			
			return null;		
			
		}
		List <NameValuePair> nvPairs = null;
		nvPairs = new ArrayList<NameValuePair>();
		
		HttpConn httpConn = new HttpConn(ID_LIST_ROOT,adapter);
		httpConn.addParam("id",mId);	
		
		nvPairs.add(new BasicNameValuePair("id",mId));
		
		// Below 201 the token signs only the path and id; from 201 it signs the same id pair that
		// is sent.
		if(getDrwsVer() < API_VER_201)
		{
			httpConn.addParam("tok", genToken(LIST_ROOT));
		}
		else
		{
			httpConn.addParam("tok",genTokenV201(LIST_ROOT,nvPairs));
		}

		
		try
		{
			HttpConnResponse connResponse = httpConn.execute();
			strReci = connResponse.getResponseData();
			iStatusCode = connResponse.getStatusCode();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.i("http","listRoot httpConn execute exception,err=9002");
			rspCmdObservable.decCount(); 			
			return null;
		}
	
		Log.i("tag", "listRoot:" + strReci);
		
		if (iStatusCode == HttpURLConnection.HTTP_OK)
		{
			drwsRootInfo = new DrwsParser(mM2Data.getDrwsVer());
			
			try
			{
				DrwsRootInfo = drwsRootInfo.parserRootList(strReci);
				// A non-zero parser error is logged only, and the parsed list is still returned.
				if(drwsRootInfo.getErrorNo() != "0")
				{
					Log.i("http","parserRootList,err=" + drwsRootInfo.getErrorNo());
				}
			}
			catch(Exception e)
			{
				Log.i("http","parserRootList Exception,err=" + drwsRootInfo.getErrorNo());
				e.printStackTrace();
			}
		}
		rspCmdObservable.decCount(); 
		return DrwsRootInfo;
		
	}
	
	
	/**
	 * Turns the parameter object into pairs in the order volid, path, optional paging, sortorder,
	 * sortby, and stores the listener for errors. A null parameter object sends only the id.
	 */
	public List<DrwsDirInfo> listDir(ParamForListDir paramListDir,IDrwsListener listener)
	{
		
		mListener = listener;
				
		List <NameValuePair>nvPairs = new ArrayList<NameValuePair>();
		if(paramListDir != null)
		{
			nvPairs.add(setKeyValue("volid",paramListDir.volid));
			nvPairs.add(setKeyValue("path",paramListDir.path));

			// Paging pairs go out only for a positive offset, so offset 0 requests the listing
			// without pageoffset or maxcount.
			if(paramListDir.pageOffset > 0)
			{
				nvPairs.add(setKeyValue("pageoffset",new Integer(paramListDir.pageOffset).toString()));
				nvPairs.add(setKeyValue("maxcount",new Integer(paramListDir.maxCount).toString()));
			}
			
			if(paramListDir.sortOrder != null)
			{
				nvPairs.add(setKeyValue("sortorder",paramListDir.sortOrder));
			}
			if(paramListDir.sortType != null)
			{
				nvPairs.add(setKeyValue("sortby",paramListDir.sortType));
			}
		}
		return listDir(nvPairs);
	}
	/**
	 * Sends ListDir with the uid cookie. Each caller pair is copied both into the request and into
	 * nvPairsId after the id, so a 201+ token signs exactly id followed by the caller's pairs, and
	 * tok itself is added last. It returns null with 9002 on transport failure, and passes a
	 * non-200 body through sendError.
	 */
	public List<DrwsDirInfo> listDir(List <NameValuePair> nvPairs)
	{
		
		String strReci ="";
		List<DrwsDirInfo> dirInfo = null;
		DrwsParser drwsDirInfo = null;
		int iStatusCode = 0;
		
		SimpleConnAdapter adapter;
		rspCmdObservable.addCount(); 
		
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(LIST_DIR);
		adapter.setCookie("uid="+mM2Data.getUid());
		adapter.setUseCache(true);
		
		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
	
		HttpConn httpConn = new HttpConn(ID_LIST_DIR,adapter);
		httpConn.addParam("id",mId);	
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		// The caller's list is read here but never modified.
		Iterator<NameValuePair> it = nvPairs.iterator();
		
			while(it.hasNext()){

				NameValuePair parPai = it.next();
				httpConn.addParam(parPai.getName(), parPai.getValue());
				nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));
			
			}
		
		
		
		// The token is computed only after all pairs are collected, because the 201+ scheme signs
		// them.
		if(getDrwsVer() < API_VER_201)
		{
			httpConn.addParam("tok", genToken(LIST_DIR));
		}
		else
		{
			httpConn.addParam("tok", genTokenV201(LIST_DIR,nvPairsId));
		}
		
		try
		{
			HttpConnResponse connResponse = httpConn.execute();
			strReci = connResponse.getResponseData();
			iStatusCode = connResponse.getStatusCode();
		
		}
		catch(Exception e)
		{
			e.printStackTrace();	
			Log.i("http","listDir httpConn execute exception");
			// Transport failure is reported as 9002 through the code scan in sendError.
			sendError("9002");
			rspCmdObservable.decCount(); 
			return null;
		}
		
		if (iStatusCode == HttpURLConnection.HTTP_OK)
		{
			try
			{
				drwsDirInfo = new DrwsParser(mM2Data.getDrwsVer());
				Log.i("tag", "listDir:" + strReci);
				dirInfo = drwsDirInfo.parserDirList(strReci);
				if(drwsDirInfo.getErrorNo() != "0")
				{	
					sendError(drwsDirInfo.getErrorNo());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if(drwsDirInfo != null)
				{
					sendError(drwsDirInfo.getErrorNo());
				}
			}
		}
		else
		{
			// A non-200 reply body is scanned for a known code, and a body with none reaches no
			// callback.
			sendError(strReci);
		}
		rspCmdObservable.decCount(); 
		return dirInfo;
	}	

	
	/**
	 * Same as the listDir wrapper, with an added optional "filter" pair after sortby.
	 */
	public List<DrwsFileInfo> listFile(ParamForListFile paramListFile,IDrwsListener listener)
	{
		mListener = listener;
		List <NameValuePair>nvPairs = new ArrayList<NameValuePair>();
		
		if(paramListFile != null)
		{
			nvPairs.add(setKeyValue("volid",paramListFile.volid));
			nvPairs.add(setKeyValue("path",paramListFile.path));
			if(paramListFile.pageOffset > 0)
			{
				nvPairs.add(setKeyValue("pageoffset",new Integer(paramListFile.pageOffset).toString()));
				nvPairs.add(setKeyValue("maxcount",new Integer(paramListFile.maxCount).toString()));
			}
			if(paramListFile.sortOrder != null)
			{
				nvPairs.add(setKeyValue("sortorder",paramListFile.sortOrder));
			}
			if(paramListFile.sortType != null)
			{
				nvPairs.add(setKeyValue("sortby",paramListFile.sortType));
			}
			if(paramListFile.filterType != null)
			{
				nvPairs.add(setKeyValue("filter",paramListFile.filterType));
			}
		}
		return listFile(nvPairs);
	}
	
	/**
	 * Like listDir, except the old-scheme token is added before the caller's pairs and the
	 * new-scheme token after them. A parser error number other than "0" clears the result and
	 * reports that number, and a parse exception reports 9001.
	 */
	public List<DrwsFileInfo> listFile(List <NameValuePair> nvPairs)
	{
		
		String strReci ="";	
		List<DrwsFileInfo> fileInfo = null;
		DrwsParser drwsFileInfo = null;
		int iStatusCode = 0;
		
		SimpleConnAdapter adapter;
		rspCmdObservable.addCount(); 
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(LIST_FILE);
		adapter.setCookie("uid="+mM2Data.getUid());
		adapter.setUseCache(true);
		
		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
		HttpConn httpConn = new HttpConn(ID_LIST_FILE,adapter);
		
		httpConn.addParam("id",mId);
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		// Only one of this branch and the one after the loop adds a tok, because the conditions
		// are complementary.
		if(getDrwsVer() < API_VER_201)
		{	
			httpConn.addParam("tok",genToken(LIST_FILE));
		}	
		
		Iterator<NameValuePair> it = nvPairs.iterator();
		
		while(it.hasNext()){

		NameValuePair parPai = it.next();
		httpConn.addParam(parPai.getName(), parPai.getValue());
		nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));
		}
		
		if(getDrwsVer() >= API_VER_201)
		{
			httpConn.addParam("tok", genTokenV201(LIST_FILE,nvPairsId));
		}
		
		try
		{
			HttpConnResponse connResponse = httpConn.execute();
			strReci = connResponse.getResponseData();
			// Newlines are removed from the body before parsing.
			strReci = strReci.replace("\n", "");
			iStatusCode = connResponse.getStatusCode();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.i("http","listFile httpConn execute exception");
			sendError("9002");	
			rspCmdObservable.decCount(); 
			return null;
		}
	

		if (iStatusCode == HttpURLConnection.HTTP_OK)
		{
			try
			{
				drwsFileInfo = new DrwsParser(mM2Data.getDrwsVer());
				Log.i("tag", "listFile:" + strReci);				
				fileInfo =  drwsFileInfo.parserFileList(strReci);
				if(drwsFileInfo.getErrorNo() != "0")
				{
					fileInfo = null;
					sendError(drwsFileInfo.getErrorNo());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if(drwsFileInfo != null)
				{
					sendError("9001");
				}
			}
		}
		else
		{
			sendError(strReci);
		}
		rspCmdObservable.decCount(); 
		return fileInfo;
	}

	/**
	 * Sends the filter and optional paging for a category listing. Paging is added when the offset
	 * is zero or more and maxCount is non-zero, so offset 0 with maxCount 50 sends both values,
	 * while maxCount 0 sends neither.
	 */
	public List<DrwsFileInfo> listCategory(ParamForListGategory gategory,IDrwsListener listener)
	{
		mListener = listener;
		List <NameValuePair>nvPairs = new ArrayList<NameValuePair>();
		
		if(gategory != null)
		{
			nvPairs.add(setKeyValue("filter",gategory.filter));
			if(gategory.pageOffset >= 0 && gategory.maxCount != 0)
			{
				nvPairs.add(setKeyValue("pageoffset",new Integer(gategory.pageOffset).toString()));
				nvPairs.add(setKeyValue("maxcount",new Integer(gategory.maxCount).toString()));
			}
			
		}
		return listCategory(nvPairs);
	}
	
	/**
	 * Category request with the same pair copying, token order and error handling as listFile,
	 * parsed as a file list.
	 */
	public List<DrwsFileInfo> listCategory(List <NameValuePair> nvPairs)
	{
		
		String strReci ="";	
		List<DrwsFileInfo> fileInfo = null;
		DrwsParser drwsFileInfo = null;
		int iStatusCode = 0;
		
		SimpleConnAdapter adapter;
	
		rspCmdObservable.addCount(); 
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(LIST_CATEGORY);
		adapter.setCookie("uid="+mM2Data.getUid());
		adapter.setUseCache(true);
		
		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
		HttpConn httpConn = new HttpConn(ID_LIST_CATEGORY,adapter);
		
		httpConn.addParam("id",mId);
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		if(getDrwsVer() < API_VER_201)
		{	
			httpConn.addParam("tok",genToken(LIST_CATEGORY));
		}	
		
		Iterator<NameValuePair> it = nvPairs.iterator();
		
		while(it.hasNext()){

			NameValuePair parPai = it.next();
			httpConn.addParam(parPai.getName(), parPai.getValue());
			nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));
		}
		
		
		genTokenV201(LIST_CATEGORY,nvPairsId);
		if(getDrwsVer() >= API_VER_201)
		{
			
			httpConn.addParam("tok", genTokenV201(LIST_CATEGORY,nvPairsId));				
		}
		
		try{
				
			HttpConnResponse connResponse = httpConn.execute();
			strReci = connResponse.getResponseData();
			strReci = strReci.replace("\n", "");
			iStatusCode = connResponse.getStatusCode();
				
		}
		catch(Exception e)
		{	
			
			e.printStackTrace();
			Log.i("http","listCategory httpConn execute exception");
			sendError("9002");
			rspCmdObservable.decCount(); 
			return null;
		}
	

		if (iStatusCode == HttpURLConnection.HTTP_OK)
		{
			try
			{
				drwsFileInfo = new DrwsParser(mM2Data.getDrwsVer());
				Log.i("tag", "listCategory:" + strReci);				
				fileInfo =  drwsFileInfo.parserFileList(strReci);
				if(drwsFileInfo.getErrorNo() != "0")
				{	
					sendError(drwsFileInfo.getErrorNo());
					fileInfo = null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				if(drwsFileInfo != null)
				{
					sendError("9001");
				}
			}
		}
		else
		{
			sendError(strReci);
		}
		
		rspCmdObservable.decCount(); 
		return fileInfo;
	}
	
	/**
	 * Requires a non-empty file-name list: an empty or null list reports 9102 and returns false
	 * without any request. A null parameter object skips these checks and sends only the id.
	 */
	public boolean delFile(ParamForDelFile paramDelFile,IDrwsListener listener)
	{
		
		mListener = listener;
		List <NameValuePair> nvPairs = new ArrayList <NameValuePair>();
		if(paramDelFile != null)
		{
			nvPairs.add(setKeyValue("volid",paramDelFile.volid));
			nvPairs.add(setKeyValue("path",paramDelFile.path));

			// The names go out as one fmtStr-encoded list value under "filenames".
			if(paramDelFile.arrFileName != null && !paramDelFile.arrFileName.isEmpty())
			{
				nvPairs.add(setKeyValue("filenames", fmtStr(paramDelFile.arrFileName)));
			}
			else
			{
				sendError("9102");
				return false;
			}
		}
		
		return delFile(nvPairs);
	}

	/**
	 * Sends DelFile with the shared pair-copying and token rules. It returns true only for a 200
	 * reply whose body contains the substring "ok"; any other reply body is passed to sendError
	 * for a code scan.
	 */
	public boolean delFile(List <NameValuePair> nvPairs)
	{
		
		String strReci ="";
		boolean bOk = false;
		int iStatusCode = 0;
		
		SimpleConnAdapter adapter;
		rspCmdObservable.addCount(); 
		
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(DEL_FILE);
		adapter.setCookie("uid="+mM2Data.getUid());		
		adapter.setUseCache(true);
		HttpConn httpConn = new HttpConn(ID_DEL_FILE,adapter);

		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
		
		httpConn.addParam("id",mId	);
		
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		if(getDrwsVer() < API_VER_201)
		{	
			httpConn.addParam("tok",genToken(DEL_FILE));
		}
		
		Iterator<NameValuePair> it = nvPairs.iterator();
		
		while(it.hasNext()){
				
			NameValuePair parPai = it.next();
			httpConn.addParam(parPai.getName(), parPai.getValue());
			nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));
		}
		

		if(getDrwsVer() >= API_VER_201)
		{	
			httpConn.addParam("tok", genTokenV201(DEL_FILE,nvPairsId));
		}
		
		try
		{
		
			HttpConnResponse connResponse = httpConn.execute();
			strReci = connResponse.getResponseData();
			iStatusCode = connResponse.getStatusCode();
				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.i("http","delFile httpConn execute exception");
			sendError("9002");
			rspCmdObservable.decCount(); 
			return false;
		
		}
		
		if (iStatusCode == HttpURLConnection.HTTP_OK)
		{
			Log.i("tag", "delFile:" + strReci);
			// Success is a plain substring test on the raw body, not a parsed status.
			if(strReci.contains("ok"))
			{
				bOk = true;
			}
			else
			{
				sendError(strReci);
			}
		}
		else
		{
			sendError(strReci);			
		}
		rspCmdObservable.decCount(); 
		return bOk;
	}
	
	/**
	 * Sends volid, path and dirname. With a null parameter object it reports 9102 and then still
	 * calls addDir with an empty list, so the return value comes from a request carrying only the
	 * id.
	 */
	public boolean addDir(ParamForAddDir paramAddDir,IDrwsListener listener)
	{
		
		mListener = listener;
		List <NameValuePair> nvPairs = new ArrayList <NameValuePair>();
		if(paramAddDir != null)
		{
			nvPairs.add(setKeyValue("volid",paramAddDir.volid));
			nvPairs.add(setKeyValue("path",paramAddDir.path));
			nvPairs.add(setKeyValue("dirname",paramAddDir.dirName));
		}
		else
		{
			// Reports 9102 through the listener when the parameter object is missing.
			sendError("9102");
		}
			
		return addDir(nvPairs);
	}

	/**
	 * AddDir request; success and error handling match delFile.
	 */
	public boolean addDir(List <NameValuePair> nvPairs)
	{
		
		String strReci ="";
		boolean bOk = false;
		int iStatusCode = 0;
		
		SimpleConnAdapter adapter;
		rspCmdObservable.addCount(); 
		
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(ADD_DIR);
		adapter.setCookie("uid="+mM2Data.getUid());		
		adapter.setUseCache(true);
		HttpConn httpConn = new HttpConn(ID_ADD_DIR,adapter);
		
		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
		
		httpConn.addParam("id",mId	);
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		if(getDrwsVer() < API_VER_201)
		{	
			httpConn.addParam("tok",genToken(ADD_DIR));
		}
		
		Iterator<NameValuePair> it = nvPairs.iterator();
		
		while(it.hasNext()){
				
			NameValuePair parPai = it.next();
			httpConn.addParam(parPai.getName(), parPai.getValue());
			nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));
		}
		
		if(getDrwsVer() >= API_VER_201)
		{	
			httpConn.addParam("tok", genTokenV201(ADD_DIR,nvPairsId));
		}
		
		try{
			
			HttpConnResponse connResponse = httpConn.execute();
			strReci = connResponse.getResponseData();
			iStatusCode = connResponse.getStatusCode();
				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.i("http","addDir httpConn execute exception");
			sendError("9002");
			rspCmdObservable.decCount(); 
			return false;
		}
		
		if(iStatusCode == HttpURLConnection.HTTP_OK)
		{
			Log.i("tag", "addDir:" + strReci);
			
			if(strReci.contains("ok"))
			{
				bOk = true;
			}
			else
			{
				sendError(strReci);
			}
		}
		else
		{
			sendError(strReci);
		}
		rspCmdObservable.decCount(); 
		return bOk;
	}
	
	/**
	 * Sends volid, path, filename and dstfilename in that order. A null parameter object reports
	 * 9102 and still sends a request with only the id.
	 */
	public boolean renameFile(ParamForRenameFile paramRenameFile,IDrwsListener listener)
	{
		
		mListener = listener;
		
		
		List <NameValuePair> nvPairs = new ArrayList <NameValuePair>();
		
		if(paramRenameFile != null)
		{
			nvPairs.add(setKeyValue("volid",paramRenameFile.volid));
			nvPairs.add(setKeyValue("path",paramRenameFile.path));
			nvPairs.add(setKeyValue("filename",paramRenameFile.fileName));
			nvPairs.add(setKeyValue("dstfilename",paramRenameFile.dstFileName));
		}
		else
		{
			sendError("9102");
		}
		
		return renameFile(nvPairs);
	}
	
	/**
	 * RenameFile request; success and error handling match delFile.
	 */
	public boolean renameFile(List <NameValuePair> nvPairs)
	{
		
		String strReci ="";
		boolean bOk = false;
		int iStatusCode = 0;
		SimpleConnAdapter adapter;
		rspCmdObservable.addCount(); 
		
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(RENAME_FILE);
		adapter.setCookie("uid="+mM2Data.getUid());		
		adapter.setUseCache(true);
		HttpConn httpConn = new HttpConn(ID_RENAME,adapter);
		
		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
		
		httpConn.addParam("id",mId	);
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		if(getDrwsVer() < API_VER_201)
		{	
			httpConn.addParam("tok",genToken(RENAME_FILE));
		}
		
		Iterator<NameValuePair> it = nvPairs.iterator();
		
		while(it.hasNext()){
				
			NameValuePair parPai = it.next();
			httpConn.addParam(parPai.getName(), parPai.getValue());
			nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));
		}
		
		if(getDrwsVer() >= API_VER_201)
		{	
			httpConn.addParam("tok", genTokenV201(RENAME_FILE,nvPairsId));
		}
	
		try{
			
			HttpConnResponse connResponse = httpConn.execute();
			strReci = connResponse.getResponseData();
			iStatusCode = connResponse.getStatusCode();
				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.i("http","renameFile httpConn execute exception");
			sendError("9002");
			rspCmdObservable.decCount(); 
			return false;
		}
		
		if(iStatusCode == HttpURLConnection.HTTP_OK)
		{
			Log.i("tag", "renameFile:" + strReci);
			
			if(strReci.contains("ok"))
			{
				bOk = true;
			}
			else
			{
				sendError(strReci);
			}
		}
		else
		{
			sendError(strReci);
		}

		rspCmdObservable.decCount();
		return bOk;
	}
	
	/**
	 * Sends source and destination volume and path plus the fmtStr-encoded names. A null parameter
	 * object or an empty name list reports 9102 and returns false without any request.
	 */
	public boolean moveFile(ParamForMoveFile paramMoveFile,IDrwsListener listener)
	{
		
		mListener = listener;
		
		List <NameValuePair> nvPairs = new ArrayList <NameValuePair>();
		
		if(paramMoveFile != null)
		{
			nvPairs.add(setKeyValue("volid",paramMoveFile.volid));
			nvPairs.add(setKeyValue("path",paramMoveFile.path));
			nvPairs.add(setKeyValue("dstpath",paramMoveFile.dstPath));
			nvPairs.add(setKeyValue("dstvolid",paramMoveFile.dstVolid));

			if(paramMoveFile.arrFileName != null && !paramMoveFile.arrFileName.isEmpty())
			{
				String strFilenames = fmtStr(paramMoveFile.arrFileName);
				nvPairs.add(setKeyValue("filenames", strFilenames));
				
			}
			else
			{
				sendError("9102");
				return false;
			}
		}
		else
		{
			sendError("9102");
			return false;
		}
		
		return moveFile(nvPairs);
	}

	/**
	 * MoveFiles request. The read timeout of 300000 ms, five minutes, is set on this adapter only,
	 * and the connect timeout keeps the adapter default. Success and error handling match delFile.
	 */
	public boolean moveFile(List <NameValuePair> nvPairs)
	{
		
		String strReci ="";
		boolean bOk = false;
		int iStatusCode = 0;
		SimpleConnAdapter adapter;
		rspCmdObservable.addCount(); 
		
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(MOVE_FILES);
		adapter.setCookie("uid="+mM2Data.getUid());		
		adapter.setUseCache(true);
		// longer read timeout for moving large data
		adapter.setTimeOutForRead(300000);
		HttpConn httpConn = new HttpConn(ID_MOVE_FILES,adapter);
	
		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
		
		httpConn.addParam("id",mId	);
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		if(getDrwsVer() < API_VER_201)
		{
			httpConn.addParam("tok",genToken(MOVE_FILES));
		}
		
		Iterator<NameValuePair> it = nvPairs.iterator();
	
		while(it.hasNext()){
	
			NameValuePair parPai = it.next();
			httpConn.addParam(parPai.getName(), parPai.getValue());
			nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));
			
		}
		
		if(getDrwsVer() >= API_VER_201)
		{	
			httpConn.addParam("tok", genTokenV201(MOVE_FILES,nvPairsId));
		}
		
		try{
		
			HttpConnResponse connResponse = httpConn.execute();
			strReci = connResponse.getResponseData();
			iStatusCode  = connResponse.getStatusCode();
		}
		catch(Exception e)
		{
			e.printStackTrace();	
			Log.i("http","moveFile httpConn execute exception");
			sendError("9002");
			rspCmdObservable.decCount(); 
			return false;
		}
		
		if(iStatusCode == HttpURLConnection.HTTP_OK)
		{
			Log.i("tag", "moveFile:" + strReci);
			
			if(strReci.contains("ok"))
			{
				bOk = true;
			}
			else
			{
				sendError(strReci);
			}
		}
		else
		{
			sendError(strReci);
		}
		rspCmdObservable.decCount(); 
		return bOk;
	}
	/**
	 * Validates like moveFile: a null parameter object or no names reports 9102 and returns false
	 * before any request.
	 */
	public  boolean copyFile(ParamForCopyFile paramCopyFile,IDrwsListener listener)
	{
		
		mListener = listener;
		
		List <NameValuePair> nvPairs = new ArrayList <NameValuePair>();
		
		
		if(paramCopyFile != null)
		{
			nvPairs.add(setKeyValue("volid",paramCopyFile.volid));
			nvPairs.add(setKeyValue("path",paramCopyFile.path));
			nvPairs.add(setKeyValue("dstpath",paramCopyFile.dstPath));
			nvPairs.add(setKeyValue("dstvolid",paramCopyFile.dstVolid));

			if(paramCopyFile.arrFileName != null && !paramCopyFile.arrFileName.isEmpty())
			{
				nvPairs.add(setKeyValue("filenames", fmtStr(paramCopyFile.arrFileName)));
			}
			else
			{
				sendError("9102");
				return false;
			}
		}
		else
		{
			sendError("9102");
			return false;
		}
		return copyFile(nvPairs);
	}

	/**
	 * CopyFiles request with the shared token and success rules.
	 */
	public  boolean copyFile(List <NameValuePair> nvPairs)
	{
		
		String strReci ="";
		boolean bOk = false;
		int iStatusCode = 0;
		
		SimpleConnAdapter adapter;
		
		rspCmdObservable.addCount(); 
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(COPY_FILES);
		adapter.setCookie("uid="+mM2Data.getUid());		
		adapter.setUseCache(true);
		// longer timeouts for copying large files
		adapter.setTimeOutForConnect(300000);
		// Connect and read both wait up to 300000 ms, five minutes each.
		adapter.setTimeOutForRead(300000);
		
		HttpConn httpConn = new HttpConn(ID_COPY_FILES,adapter);
		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
		
		httpConn.addParam("id",mId	);
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		if(getDrwsVer() < API_VER_201)
		{
			httpConn.addParam("tok",genToken(COPY_FILES));
		}
						
		Iterator<NameValuePair> it = nvPairs.iterator();
		
		while(it.hasNext()){
			
			NameValuePair parPai = it.next();
		
			httpConn.addParam(parPai.getName(), parPai.getValue());
			nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));
			
		}
		
		if(getDrwsVer() >= API_VER_201)
		{	
			httpConn.addParam("tok", genTokenV201(COPY_FILES,nvPairsId));
		}
		
		try{
		
			HttpConnResponse connResponse = httpConn.execute();
			Log.i("tag", "http execute finish");
			strReci = connResponse.getResponseData();
			iStatusCode = connResponse.getStatusCode();
				
				
		}

		catch(Exception e)
		{
			
			e.printStackTrace();
			Log.i("http","copyFile httpConn execute exception");
			sendError("9002");
			rspCmdObservable.decCount(); 
			return false;
			
		}
		
		if(iStatusCode == HttpURLConnection.HTTP_OK)
		{
			Log.i("tag", "copyFile:" + strReci);
			if(strReci.contains("ok"))
			{
				bOk = true;
			}
			else
			{
				sendError(strReci);
			}
		}
		else
		{
			sendError(strReci);
		}

		rspCmdObservable.decCount(); 
		return bOk;
	}
	
	
	/**
	 * Starts or feeds an upload task. Files that are missing, unreadable or have empty paths are
	 * reported with code 13, but the upload still goes ahead with the whole list. The destination
	 * path and file name come from the last entry, and an empty list leaves both empty.
	 */
	public  DrwsUpload uploadFile(String strSettings, List<DrwsFilePath> arrFile,IDrwsListener listener)
	{
		String strTok = "";
		String strDesPath ="";
		String strFileName = "";
	
	
		// The loop only reports problems; it never removes an entry from arrFile.
		for (DrwsFilePath FilePath : arrFile) {
			
			String strLocalPath = FilePath.getLocalPath();
			strDesPath = FilePath.getRemotePath();
			strFileName = FilePath.getFileName();
			if (checkString(strLocalPath))
			{
				File file = new File(strLocalPath);
				if(!file.exists() || !file.canRead())
					sendError(13, "DrwsProtocol.uploadFile.error:file not exists or can't be read");
			}
			else
			{
				sendError(13, "DrwsProtocol.uploadFile.error:parameter error");
			}
		}
	
		List <NameValuePair> nvPairsId = new ArrayList <NameValuePair>();
		nvPairsId.add(new BasicNameValuePair("id",mId));
		
		// The 201+ token signs the bare UploadFile path with no query, because null is passed for
		// the pairs.
		if(getDrwsVer() < API_VER_201)
		{	
			strTok = genToken(UPLOAD_FILE);
		}
		else
		{
			strTok = genTokenV201(UPLOAD_FILE,null);
		}
	
		String strUrl = "";
		String strFileNameEncode = "";
		try {
			strFileNameEncode = URLEncoder.encode(strFileName,"utf-8");
			strFileNameEncode = strFileNameEncode.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		
		// Below 201 the uid is appended as the raw query; from 201 the URL has no query.
		if(getDrwsVer() < API_VER_201)
		{
			strUrl = "http://" + mIP + ":" + mPort + "/" + SYMBOL + "/" + UPLOAD_FILE + "?" + mM2Data.uid;
		}
		else
		{
			strUrl = "http://" + mIP + ":" + mPort + "/" + SYMBOL + "/" + UPLOAD_FILE;
		}	
		// The "id:password" pair goes to the task as its auth value.
		String strAuth = mId + ":"+mPwd;
			
		// When the previous task is still running and its thread is active, only the file list is
		// replaced; that task keeps its original listener, path, token and timestamp.
		if(mDrwsUpload != null && mDrwsUpload.getStatus() == AsyncTask.Status.RUNNING && mDrwsUpload.getThreadStatus())
		{
			
			 mDrwsUpload.setFileList(arrFile);
			 Log.i("tag", "DRWS_uploadFile setFileList");
		}
		else
		{
			Log.i("tag", "DRWS_uploadFile ");
			mDrwsUpload = new DrwsUpload();
			mDrwsUpload.setIsNewAPI(isNewDrwsAPI());
			mDrwsUpload.setDelegate(listener);
			mDrwsUpload.setAuth(strAuth);
			mDrwsUpload.setDesPath(strDesPath);
			if(getDrwsVer() < API_VER_201)
			{
				mDrwsUpload.setSettings(mId,mPwd,strSettings,mM2Data.getUid(),strTok);
			}
			else
			{
				mDrwsUpload.setSettings(mId,mPwd,strSettings,mM2Data.getUid(),strTok);
			}	
			mDrwsUpload.setFileList(arrFile);
			
			// set timestamp before start upload
			Long tsLong = System.currentTimeMillis()/1000;
			// The timestamp is in whole seconds: currentTimeMillis divided by 1000 drops the
			// milliseconds.
			mDrwsUpload.setTimeStamp( tsLong);
			
			// use a thread pool where available
			if( Build.VERSION.SDK_INT >= 11){
				// executeOnExecutor exists from API level 11. Each new task gets a fresh cached
				// pool rather than the default shared executor.
				mDrwsUpload.executeOnExecutor(Executors.newCachedThreadPool(),strUrl);
            }
            else{
            	mDrwsUpload.execute(strUrl);
            }			
		}
		return mDrwsUpload;
	}	
	
	/**
	 * Starts or feeds the DrwsDownload task against the server root URL. Its token always uses the
	 * genToken scheme, whatever the server version, and a running task only receives the new file
	 * list.
	 */
	public DrwsDownload getFile(String strSettings, List<DrwsFilePath> arrFile,IDrwsListener listener)
	{
		String strUrl = "http://" + mIP + ":" + mPort + "/";	
		String strAuth = mId + ":"+mPwd;	
		if(mDrwsDownload != null && mDrwsDownload.getStatus() == AsyncTask.Status.RUNNING && mDrwsDownload.getThreadStatus())
		{
			mDrwsDownload.setFileList(arrFile);
		}
		else
		{
			String strTok = genToken(GET_FILE);	
			mDrwsDownload = new DrwsDownload();
			mDrwsDownload.setDelegate(listener);
			mDrwsDownload.setAuth(strAuth);
			mDrwsDownload.setSettings(mId,mPwd,strSettings,mM2Data.getUid(),strTok);
			mDrwsDownload.setFileList(arrFile);
			mDrwsDownload.execute(strUrl);		
		}		
		return mDrwsDownload;
	}
	/**
	 * Queues one DownloadManager request per file and registers one DownloadReceiver per request.
	 * It records enqueue id, caller ID and paths in the maps, then returns the shared mArrId,
	 * which also holds ids still pending from earlier calls. Any exception from the loop is
	 * logged, and the ids queued so far are returned.
	 */
	public List<Long> getFileWithDM(Context context, List<DrwsFilePath> arrFile,IDrwsListener listener)
	{
		String strUrl;
		String strAuth = mId + ":" + mPwd;
		String strAuthEncode = Base64.encodeBytes(strAuth.getBytes());
		
		try
		{
			mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			String strTok = "";
			String strFileName = "";
			for (DrwsFilePath FilePath : arrFile) 
			{
				// For servers at version 200 or later, the file goes through the GetFile command
				// with an encoded path and name; older servers fetch the remote path directly.
				if(isNewDrwsAPI())
				{
					
					strFileName = FilePath.getFileName();
					String strPathEncode = CommonFun.getUTF8FilePath(FilePath.getRemotePath());
					String strFileNameEncode = "";
					try 
					{
						strFileNameEncode = URLEncoder.encode(strFileName,"utf-8");
						strFileNameEncode = strFileNameEncode.replace("+", "%20");
					}
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
					String strGetFileUrl = SYMBOL + "/" +GET_FILE + "?id=" + mId + "&uid=" +
										   getUid() +"&volid=" + FilePath.getVolid() + "&path=" + 
										   strPathEncode + "&filename=" + strFileNameEncode
										   ;
					
				
					
					// Only strTok depends on this branch: below 201 it signs command plus id, and
					// otherwise it signs the same query the URL carries, through
					// genTokenV201(String).
					if(getDrwsVer() < API_VER_201)
					{
	
						strTok = genToken(GET_FILE);	
						strUrl = "http://" + mIP + ":" + mPort + "/" + SYMBOL + "/" +GET_FILE + "?id=" + mId + "&tok=" +
								 strTok + "&uid=" + getUid() +"&volid=" + FilePath.getVolid() + "&path=" + 
								 strPathEncode + "&filename=" + strFileNameEncode
								   ;	
					}
					else
					{

						strTok = genTokenV201(strGetFileUrl);					
						strUrl = "http://" + mIP + ":" + mPort + "/" + SYMBOL + "/" +GET_FILE + "?id=" + mId + "&uid=" + 
						getUid() + "&volid=" + FilePath.getVolid() + "&path=" + 
						strPathEncode + "&filename=" + strFileNameEncode + "&tok=" +
						strTok;
						
					}	
					
					
					
					// The final URL always puts tok last, after id, uid, volid, path and filename,
					// whichever scheme produced the token.
					strUrl = "http://" + mIP + ":" + mPort + "/" + SYMBOL + "/" +GET_FILE + "?id=" + mId + "&uid=" + 
					getUid() + "&volid=" + FilePath.getVolid() + "&path=" + 
					strPathEncode + "&filename=" + strFileNameEncode + "&tok=" +
					strTok;				   	 
				}
				else
				{	
					// Older servers get the remote path as the URL path, with only uid and volid
					// added and no token.
					String strRemotePath = FilePath.getRemotePath();
					strUrl = "http://" +mIP + ":" +mPort + "/" + strRemotePath + "?uid=" + getUid() + "&volid=" + FilePath.getVolid();
				}

				Uri src = Uri.parse(strUrl);
			
				DownloadManager.Request request = new DownloadManager.Request(src);
				request.setShowRunningNotification(true);
				request.setVisibleInDownloadsUi(true);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
	
				// DownloadManager needs a file URI here; the prefixed form is also what
				// mMapLocalPath stores.
				String strDesPath = "file://" + FilePath.getLocalPath();

				Log.i("tag","DownloadManager src="+strUrl);
				Log.i("tag","DownloadManager des="+strDesPath);
				request.setDestinationUri(Uri.parse(strDesPath));
			
				// Each request gets its own receiver, which matches only its own id once
				// mDownloadId is assigned after enqueue.
				DownloadReceiver receiver = new DownloadReceiver(listener);    

				try {

					// If registration or enqueue throws, the receiver is unregistered so it does
					// not stay attached to the context.
					context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));			
					long enqueue = mDownloadManager.enqueue(request);	
				
					int ID = FilePath.getID();		
					String strPath = FilePath.getRemotePath();
					mMapDM.put(enqueue, ID);// maps record each download task's id and paths
					mMapRemotePath.put(ID, strPath);
					mMapLocalPath.put(ID, strDesPath);
					
					mArrId.add(enqueue);// kept for cancelling downloads
					receiver.mDownloadId = enqueue;
		
				}
				catch(Exception e)
				{
					Log.i("tag", e.getMessage());
					context.unregisterReceiver(receiver);    
				}
			
		    }
	
		}
		catch(Exception e)
		{
			Log.i("tag", e.getMessage());
		}
	
		return mArrId;	
	}

	class DownloadReceiver extends BroadcastReceiver 
	{
		IDrwsListener mDownloadListener;
		/**
		 * Stays -1 until enqueue succeeds, so any completion broadcast before that point is
		 * ignored.
		 */
		long mDownloadId = -1;
		DownloadReceiver(IDrwsListener listener)
		{
			mDownloadListener = listener;
		}
	  @Override
	  public void onReceive(Context context, Intent intent) 
	  {	  	  
		  	// DownloadManager broadcasts every completion to every registered receiver, so each
		  	// receiver keeps only its own id.
		  	if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
		  	{
		  		long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);		  		
		  		if(extraDownloadId != mDownloadId)
		  		{
		  			return;
		  		}
		  		// Each receiver handles exactly one download and then detaches itself.
		  		context.unregisterReceiver(this);
		  		if(mArrId != null)
		  		{
		  			// The long argument cannot narrow to int, so List.remove(Object) is chosen and
		  			// the id is removed by value, not by index.
		  			mArrId.remove(extraDownloadId);
		  		}
		  		// The lookups return null when init has since reset the maps; then no message is
		  		// sent.
		  		Integer intID = mMapDM.get(extraDownloadId);
		  		String strRemotePath = mMapRemotePath.get(intID);
		  		String strLoclPath = mMapLocalPath.get(intID);
		  		DownloadManager.Query query = new DownloadManager.Query();
		  		query.setFilterById(extraDownloadId);
		  		Cursor cursor = mDownloadManager.query(query);		  		
		  		
		  		MsgObj msgObj = null;
		  		if(cursor != null)
		  		{
		  			if (cursor.moveToFirst()) 
		  			{
		  				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));		
		  				int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
		  				// The enqueue entry is removed only when a mapping exists; the path maps
		  				// keep their entries under the caller ID.
		  				if (intID!=null && strRemotePath != null)
		  				{
		  					mMapDM.remove(extraDownloadId);
			  				msgObj = new MsgObj();
			  				msgObj.mId = intID;
			  				msgObj.mRemotePath = strRemotePath;
			  				msgObj.mLocalPath = strLoclPath;
			  				msgObj.listener = mDownloadListener;

							// Only STATUS_FAILED produces an error message; every other status,
							// including STATUS_RUNNING, ends in a completion message.
							switch(status)
							{
								case DownloadManager.STATUS_RUNNING:
								break;
								default:
									String strReason = "";
									if(status == DownloadManager.STATUS_FAILED)
									{
										switch (reason) 
										{
											case DownloadManager.ERROR_CANNOT_RESUME:
											{
												strReason="ERROR_CANNOT_RESUME";
											}
											break;
											case DownloadManager.ERROR_DEVICE_NOT_FOUND:
											{
												strReason="ERROR_DEVICE_NOT_FOUND";
											}
											break;
											case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
											{
												strReason="ERROR_FILE_ALREADY_EXISTS";
											}
											break;
											case DownloadManager.ERROR_FILE_ERROR:
											{
												strReason="ERROR_FILE_ERROR";
											}
											break;
											case DownloadManager.ERROR_HTTP_DATA_ERROR:
											{
												strReason="ERROR_HTTP_DATA_ERROR";
											}
											break;
											case DownloadManager.ERROR_INSUFFICIENT_SPACE:
											{
												strReason="ERROR_INSUFFICIENT_SPACE";
											}
											break;
											case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
											{
												strReason="ERROR_TOO_MANY_REDIRECTS";
											}
											break;
											case DownloadManager.ERROR_UNKNOWN:
											{
												strReason="ERROR_UNKNOWN";
											}
											break;
											case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
											{
												strReason="ERROR_UNHANDLED_HTTP_CODE";
											}
											break;
											// For failed downloads the reason column may hold an
											// HTTP status code, so 404 gets its own text; any
											// unlisted reason leaves the text empty.
											case HttpURLConnection.HTTP_NOT_FOUND:
											{
												strReason="File not found";
											}
											break;
											default:
											break;	
										}

										msgObj.mReason = strReason;
										sendMsg(ID_TASK_ERROR,msgObj);  			  				
										return;
									}
							}
							//taskCompleted
							sendMsg(ID_TASK_COMPLETED,msgObj);
						}
					}
				}
		  		else
		  		{
		  			Log.i("tag", "cursor null");
		  		}
		  	}
		}
	
	}
	/**
	 * Removes from DownloadManager every queued download whose caller ID matches iID, since one ID
	 * may map to several enqueue ids. The maps and mArrId are left unchanged, exceptions are
	 * swallowed, and the method always returns false.
	 */
	public boolean cancelWithDM(int iID)
	{
		Integer intId = new Integer(iID);
		try	
		{					 
			for (Map.Entry<Long, Integer> loopId : mMapDM.entrySet()) 
			{			  
				  if(intId.equals(loopId.getValue()))
				  {
					  if(mDownloadManager != null)
					  {
						  long id = loopId.getKey();
			  			  mDownloadManager.remove(id);
					  }
				  }
			}
		}			 
		catch(Exception e)
		{
		}
		
		return false;
	}
	
	
	/**
	 * Removes every id in mArrId from DownloadManager without clearing the list; nothing happens
	 * before init or before any DownloadManager download.
	 */
	public void cancelAllWitDM()
	{
		if(mArrId != null)
		{	
			if(mDownloadManager != null)
			{
				
				for (Long id : mArrId) 
				{			
					mDownloadManager.remove(id);
				}
			}
		}
		
	}

	
	
	/**
	 * Needs mM2Data from loginM1.
	 */
	public  String getUid()
	{
		return mM2Data.getUid();
	}
	
	/**
	 * Returns KeepVer when no login data exists, 0 for an empty version string, and otherwise the
	 * parsed number, so "201" gives 201. A non-numeric version string throws
	 * NumberFormatException.
	 */
	public  Integer getDrwsVer()
	{
		String strDrwsVer = "";
		
		if(mM2Data == null)
		{
			// no login data yet: return the kept version
			return KeepVer;
		}
		
		strDrwsVer = mM2Data.getDrwsVer();
		if(strDrwsVer == "")
		{
			return 0;
		}
		else
		{
			// Integer.valueOf accepts only a plain decimal, optionally signed.
			return Integer.valueOf(strDrwsVer);
		}
	}
	
	/**
	 * Stores the current version in KeepVer so getDrwsVer can still answer if login data is
	 * missing later; returns true from version 200 up.
	 */
	public boolean isNewDrwsAPI()
	{
		Integer iDVer = 0;
		iDVer = getDrwsVer();
		KeepVer = iDVer;
		if(iDVer >= API_VER)
			return true;
		else
			return false;
	}
	
	/**
	 * Posts through mHandler so listener callbacks run on the Handler's thread rather than inside
	 * the broadcast receiver.
	 */
	private void sendMsg(int iMsgID,MsgObj msgObj)
    {
  	  
    		Message objMessage = new Message();
    		objMessage.what = iMsgID;
    		objMessage.obj = msgObj;   		
    		mHandler.sendMessage(objMessage);
       
    }
 
	/**
	 * Called by RspCmdObservable when its counter returns to zero; this is the only place the idle
	 * flag turns true.
	 */
	@Override
	public void update(Observable observable, Object data) {
		Log.i("Observable", "command idle");
		mIsDrwsIdle = true;
	}
	
	public boolean isDrwsIlde() {
		return mIsDrwsIdle;
	}
	
	/**
	 * Counts synchronous commands in flight. Each command calls addCount on entry and decCount on
	 * every exit, so observers hear about it only when the last outstanding command finishes.
	 */
	class RspCmdObservable extends Observable
	{
		private int count = 0;

		public RspCmdObservable()
		{ 
			super();
		}
		
		/**
		 * Any started command marks the object busy at once.
		 */
		public void addCount()
		{
			count ++;
			Log.i("Observable", "count=" + count);
			mIsDrwsIdle = false;
		}
		
		public void decCount()
		{
			count --;
			Log.i("Observable", "count=" + count);
			if(count == 0)
			{
				// java.util.Observable.notifyObservers does nothing unless setChanged was called
				// first, so both calls are needed.
				this.setChanged();
				this.notifyObservers();
			}
		}
	}
	
	/**
	 * Always sends clientip, and sends ds_port and ds_ssl only when non-empty. A null parameter
	 * object reports 9102 and returns null without a request.
	 */
	public DrwsSvrInfo GetDirectServer(ParamForGetDirectServer sta,IDrwsListener listener) {

		mListener = listener;
		List <NameValuePair>nvPairs = new ArrayList<NameValuePair>();
		DrwsSvrInfo drwsSvrInfo = null;
		
		if(sta != null)
		{	
			nvPairs.add(setKeyValue("clientip", sta.clientip ));
			if (sta.ds_port != null && !sta.ds_port.equals(""))
				nvPairs.add(setKeyValue("ds_port", sta.ds_port ));
			if (sta.ds_ssl != null && !sta.ds_ssl.equals(""))
				nvPairs.add(setKeyValue("ds_ssl", sta.ds_ssl ));

			drwsSvrInfo =  GetDirectServer(nvPairs);			
		}
		else
		{	
			sendError("9102");
		}
		
		return drwsSvrInfo;
	}
	
	
	/**
	 * GetDirectServer request with the shared token rules. Unlike the other commands, a transport
	 * failure does not call the listener: it returns a DrwsSvrInfo whose errno is 9002. A parsed
	 * reply replaces that initial object, and parser errors and non-200 bodies go through
	 * sendError.
	 */
	public DrwsSvrInfo GetDirectServer(List <NameValuePair> nvPairs)
	{
		String strReci ="";
		int iStatusCode = 0;
		DrwsSvrInfo drwsSvrInfo = new DrwsSvrInfo();
		boolean bErr = false;	
		
		rspCmdObservable.addCount();
		SimpleConnAdapter adapter;
		adapter =  new SimpleConnAdapter(mId,mPwd,mIP,mPort);
		adapter.setCmd(GET_DIRECT_SERVER);
		adapter.setCookie("uid="+mM2Data.getUid());
		adapter.setUseCache(true);
		adapter.setTimeOutForConnect(TIMEOUT);
		adapter.setTimeOutForRead(TIMEOUT);

		HttpConn httpConn = new HttpConn(ID_GET_DIRECT_SERVER,adapter);
		List <NameValuePair>nvPairsId = new ArrayList <NameValuePair>();
		
		httpConn.addParam("id",mId);
		
		if(getDrwsVer() < API_VER_201)		
		{
			httpConn.addParam("tok",genToken(GET_DIRECT_SERVER));
		}	
		
		nvPairsId.add(new BasicNameValuePair("id",mId));	
		
		Iterator<NameValuePair> it = nvPairs.iterator();
		
		while(it.hasNext()){
		
			NameValuePair parPai = it.next();
			httpConn.addParam(parPai.getName(), parPai.getValue());
			nvPairsId.add(new BasicNameValuePair(parPai.getName(), parPai.getValue()));	
			
		}
		
		if(getDrwsVer() >= API_VER_201)		
		{	
			httpConn.addParam("tok", genTokenV201(GET_DIRECT_SERVER,nvPairsId));
		}
		
		try{
			HttpConnResponse connResponse = httpConn.execute();
			Log.i("tag", "http execute finish");
			strReci = connResponse.getResponseData();
			iStatusCode = connResponse.getStatusCode();
			
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.i("http","GetDirectServer httpConn execute exception");
			drwsSvrInfo.setErrno(9002);
			bErr = true;			
		}
		// The failure path still calls decCount, keeping the counter balanced.
		if(bErr){
			
			rspCmdObservable.decCount(); 
			return drwsSvrInfo;
		}
		
		if (iStatusCode == HttpURLConnection.HTTP_OK)
		{
			
			DrwsParser drwsParser = null;
			try 
			{
				drwsParser = new DrwsParser(mM2Data.getDrwsVer());
				Log.i("tag", "GetDirectServer:" + strReci);
				// The parser returns a new object, so the errno set on the initial one is not
				// carried over.
				drwsSvrInfo = drwsParser.parserSvrInfo(strReci);
				if(drwsParser.getErrorNo() != "0")
				{
					sendError(drwsParser.getErrorNo());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				
				if(drwsParser != null)
				{
					sendError(drwsParser.getErrorNo());
				}	
			}
		}
		else
		{
			sendError(strReci);
		}
		
		rspCmdObservable.decCount();
		return drwsSvrInfo;
	}
}
