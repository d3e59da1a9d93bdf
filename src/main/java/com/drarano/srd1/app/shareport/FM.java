/*
 * Holds the app's shared state for one process in static fields: connection settings, the protocol
 * object, file and volume lists, device lists, playlists and UI flags. Any caller, through a
 * static method or the single instance, sees the same values. Playlists go both ways.
 * getPlayListFromRemote lists the remote "_dpl/<id>" folder, fetches each .dpl file through
 * makeUrl and parses it. uploadPlayList writes each list as JSON into a local "_dpl" folder,
 * creates the remote folders, deletes the selected list remotely, then posts ID_UPLOAD_PL so
 * mHandler uploads the files and reports to mUploadListener. The device-list methods turn text or
 * openapi records into Device or MyDlinkDevice objects and drop models that FilterCtrl marks as
 * filtered.
 */
package com.drarano.srd1.app.shareport;

import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.drarano.framework.protocol.openapi.UserData;
import com.drarano.framework.protocol.openapi.data.DeviceInfo;
import com.drarano.framework.protocol.openapi.data.DeviceListInfo;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.entity.DlinkModel;
import com.drarano.srd1.app.shareport.ctrl.FavCtrl;
import com.drarano.srd1.app.shareport.ctrl.MusicServiceCtrl;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.app.shareport.flow.DeviceCombine;
import com.drarano.srd1.app.shareport.page.FlowPage;
import com.drarano.srd1.app.shareport.service.DownloadQueueService;
import com.drarano.srd1.app.shareport.service.MusicService;
import com.drarano.srd1.crossover.filterctl.FilterCtrl;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.DrwsParser;
import com.drarano.srd1.lib.protocol.drws.DrwsProtocol;
import com.drarano.srd1.lib.protocol.drws.DrwsUpload;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;
import com.drarano.srd1.lib.protocol.drws.data.PlayData;
import com.drarano.srd1.lib.protocol.drws.data.PlayList;
import com.drarano.srd1.lib.protocol.drws.data.SettingInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForAddDir;
import com.drarano.srd1.lib.protocol.drws.param.ParamForDelFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListFile;
import com.drarano.srd1.lib.protocol.mdns.MdnsPacket;
import com.drarano.srd1.lib.protocol.mydlink.DeviceParserV100;
import com.drarano.srd1.lib.protocol.mydlink.SupportDevice;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The constructor is private and getInstance keeps one instance, so the per-instance fields
 * mContext and mDownloadService also act as process-wide values. Every other field is static and
 * shared no matter how it is reached. No method here is synchronized except the mFileUpload pair,
 * so the threads that touch this state have to order their own reads and writes.
 */
public class FM {
	public static String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	public static final int MODE_FAVOR = 0;
	public static final int MODE_LOCAL = 1;
	public static final int MODE_DIRECT = 2;
	public static final int MODE_UNDEF = 3;
	public static final int MODE_RELAY = 4;

	private DownloadQueueService mDownloadService;
	Context mContext = null;
	private static UserData mUserData = null;
	private static boolean mAccessListLock = false;
	private static int portForCam;
	private static SettingInfo mSettingInfo;
	private static String mWorkingFolder = "";
	private static String mSDRoot = "";
	private static String mCurrentRemoteDir = "";
	/**
	 * Created on first use inside the synchronized getFileUpload, so it is only non-null after
	 * that call or after setFileUpload.
	 */
	private static List<DrwsFilePath> mFileUpload = null;
	private static List<DrwsFileInfo> mFileInfos;
	private static List<DrwsRootInfo> mRootInfos;
	private static boolean mFavoriteOnly;
	private static FM mFM;
	private static DrwsProtocol mDrws;
	private static FavCtrl mFavCtrl;
	private static MusicService mMusicService;
	private static MusicServiceCtrl mMusicServiceCtrl;
	private static String mCurPlaying;
	private static String mCurrentVolid = "";
	private static boolean mBackFromDevicePage;
	private static List<PlayData> mLastPlayData;
	private static String mMyDlinkAccount;
	private static String mMyDlinkPwd;
	private static List<MyDlinkDevice> mMyDlinkDeviceList;
	/**
	 * Created once and never reassigned. setMdnsList copies entries into it, so a reference a
	 * caller got from getMdnsList stays valid and sees the new contents.
	 */
	private static List<MdnsPacket> mMdnsList = new ArrayList<MdnsPacket>();
	private static boolean mLogout;
	private static List<Device> mDeviceList;
	private static ServiceConnection mServiceConnect;
	private static int mLinkState;
	private static boolean mTunnelErr;
	private static boolean mIsOpenFile;

	public static void setUserData(UserData data) {
		mUserData = data;
	}

	public static UserData getUserData() {
		return mUserData;
	}

	public static void setAccessListLock(boolean b) {
		mAccessListLock = b;
	}

	public static boolean getAccessListLock() {
		return mAccessListLock;
	}

	private static FilterCtrl mFilterCtl = null;
	private static Map<String, String> mIconPaths = null;
	private static Handler mUpdateHandler = null;
	private static boolean mIsFilterInit = false;

	public static void regIconUpdateHandler(Handler handler) {
		mUpdateHandler = handler;
	}

	public static void removeIconUpdateHandler() {
		mUpdateHandler = null;
	}

	/**
	 * Created lazily on first access, so callers never receive null, but concurrent first calls
	 * are not guarded.
	 */
	public static Map<String, String> getIconPaths() {
		if (mIconPaths == null)
			mIconPaths = new HashMap<String, String>();

		return mIconPaths;
	}

	/**
	 * Its parameter list (String, long, String, long, boolean) and void return match the
	 * descriptor that getFilterCtl passes to FilterCtrl.init. A later call for the same model
	 * overwrites the stored icon path. Only model and iconPath are used; the lengths and flag are
	 * just logged.
	 */
	public static void filterCallback(String model, long model_lens,
			final String iconPath, long path_lens, boolean isIcon) {
		Log.i("filterCall", String.format(
				"filterCallback in DevicePage2 model=%s,model lens=%d,path=%s,path lens=%d,isLocal=%b",
				model, model_lens, iconPath, path_lens, isIcon));
		getIconPaths().put(model, iconPath);

		if (mUpdateHandler != null) {
			Log.i("filterCall", "FM.mUpdateHandler.obtainMessage()");
			// Sends an empty message, so the registered handler only learns that some icon changed
			// and must read getIconPaths itself. If no handler is registered the path is still
			// stored.
			mUpdateHandler.obtainMessage().sendToTarget();
		}
	}

	/**
	 * getTmpDir and getNowVersion are read only when the controller is first built, so setTmpDir
	 * and setNowVersion must be called before the first call. If init fails, mIsFilterInit stays
	 * false but the controller is still kept and returned, and later calls do not retry init.
	 */
	public static FilterCtrl getFilterCtl() {
		if (mFilterCtl == null) {
			mFilterCtl = new FilterCtrl();
			String dir = getTmpDir();
			String version = getNowVersion();
			// The class path, method name and type descriptor must name filterCallback exactly.
			// Renaming this class or that method, or changing its parameters, breaks the callback
			// binding.
			if (mFilterCtl.init(dir, version,
					"com/drarano/srd1/app/shareport/FM", "filterCallback",
					"(Ljava/lang/String;JLjava/lang/String;JZ)V")) {
				mIsFilterInit = true;
				mFilterCtl.syncFilterlist();
			}
		}
		return mFilterCtl;
	}

	public static void syncFilterList() {
		// Does nothing until getFilterCtl has completed a successful init, which also guards
		// against mFilterCtl being null.
		if (mIsFilterInit) {
			mFilterCtl.syncFilterlist();
		}
	}

	private static String mTmpDir = null;
	private static String mVersion = null;
	private static String mNowVersion = null;

	public static String getNowVersion() {
		return mNowVersion;
	}

	public static void setNowVersion(String version) {
		mNowVersion = version;
	}

	private static String mShareportStoreDir = null;

	public static String getShareportStoreDir() {
		return mShareportStoreDir;
	}

	public static void setShareportStoreDir(String dir) {
		mShareportStoreDir = dir;
	}

	public static String getVersion() {
		return mVersion;
	}

	public static void setVersion(String version) {
		mVersion = version;
	}

	public static String getTmpDir() {
		return mTmpDir;
	}

	public static void setTmpDir(String dir) {
		mTmpDir = dir;
	}

	public static SettingInfo getKeepSettingInfo() {
		// Created on first request, so this getter never returns null.
		if (mKeepSettingInfo == null) {
			mKeepSettingInfo = new SettingInfo();

		}
		return mKeepSettingInfo;
	}

	private static SettingInfo mKeepSettingInfo;

	private static String mPathForPL = ""; // RemotePath or NewPLPath for new
											// api
	private static String mVolidForPL = "";
	private static String mNodeNameForPL;

	/**
	 * Set by uploadPlayList from listPlayListFile just before ID_UPLOAD_PL is sent; mHandler reads
	 * its size and contents.
	 */
	private static List<DrwsFilePath> mFilePathForPL;
	private static List<PlayList> mPlayList;
	private static final int ID_UPLOAD_PL = 1;
	/**
	 * Receives one taskCompleted with id 0 once every playlist file has reported completion, plus
	 * any per-file error.
	 */
	private static IDrwsListener mUploadListener;

	/**
	 * mCnt counts finished uploads against mListSize, the number of files handed to uploadFile;
	 * mHandler resets both for each upload message.
	 */
	private static int mCnt;
	private static int mListSize;

	/**
	 * Setting both to null makes the next getPlayListFromRemote pick the volume and node of the
	 * first root info again.
	 */
	public static void resetPL() {
		mVolidForPL = null;
		mNodeNameForPL = null;
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that first initialises
	 * this class, so handleMessage and the Runnables posted in uploadPlayList run on that thread.
	 */
	static Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mCnt = 0;
			// Reads mFilePathForPL before the switch, so any message sent to this handler requires
			// that list to be non-null.
			mListSize = FM.mFilePathForPL.size();
			int id = msg.what;
			switch (id) {
			case ID_UPLOAD_PL:
				try {
					String volid = FM.mVolidForPL;
					List<DrwsFilePath> filePathPL = FM.mFilePathForPL;
					FM.mDrws.uploadFile(volid, filePathPL, new IDrwsListener() {

						@Override
						public void taskCompleted(long id, String lPath,
								String rPath) {
							// Completion is counted per file. With three playlist files, the outer
							// listener fires only when the third taskCompleted arrives, carrying
							// that file's local path and an empty remote path.
							mCnt++;
							if (mCnt >= mListSize) {
								mUploadListener.taskCompleted(0, lPath, "");
							}
						}

						@Override
						public void progress(int id, int percent) {
							Log.i("tag", "FM.progress id=" + id + " progs="
									+ percent);
						}

						@Override
						public void error(int id, String lPath) {
							// Errors go straight to the outer listener with the failing file's id;
							// they do not advance mCnt.
							if (mUploadListener != null)
								mUploadListener.error(id, lPath);
						}

					});
				} catch (Exception e) {
					// A failure to start the upload is only logged; mUploadListener is not told.
					Log.i("tag", "FM.uploadPlayList=" + e.getMessage());
				}
				break;
			}

		};

	};

	public static MusicService getMusicService() {
		return mMusicService;
	}

	public static void setMusicService(MusicService s) {
		mMusicService = s;
	}

	public static MusicServiceCtrl getMusicServiceCtrl() {
		return mMusicServiceCtrl;
	}

	public static void setMusicServiceCtrl(MusicServiceCtrl s) {
		mMusicServiceCtrl = s;
	}

	public static String getCurMusicPlayPath() {
		return mCurPlaying;
	}

	public static void setCurMusicPlayPath(String s) {
		mCurPlaying = s;
	}

	public Context getMainContext() {
		return mContext;
	}

	public void setMainContext(Context context) {
		mContext = context;
	}

	public static int getPortFromCam() {
		return portForCam;
	}

	public static void setPortForCam(int value) {
		portForCam = value;
	}

	private FM() {
	};

	/**
	 * Creates the instance and a blank SettingInfo on first call. The second check recreates the
	 * settings whenever they are null, so getSettingInfo after getInstance never returns null.
	 */
	public static FM getInstance() {
		if (null == mFM) {
			mFM = new FM();
			mSettingInfo = new SettingInfo();
		}

		if (mSettingInfo == null) {
			mSettingInfo = new SettingInfo();
		}

		return mFM;
	}

	private static TunnelWorker mTunnel;

	public static TunnelWorker getTunnel() {
		return mTunnel;
	}

	public static void setTunnel(TunnelWorker worker) {
		mTunnel = worker;
	}

	public static List<MyDlinkDevice> getMyDlinkDeviceList() {
		return mMyDlinkDeviceList;
	}

	public static List<MdnsPacket> getMdnsList() {
		return mMdnsList;
	}

	public static void setMdnsList(List<MdnsPacket> list) {
		// Clearing first and copying means a null list simply empties the shared list.
		mMdnsList.clear();
		if (list != null) {
			for (MdnsPacket mdnsPacket : list) {
				mMdnsList.add(mdnsPacket);
			}
		}
	}

	public static void setMyDlinkDeviceList(List<MyDlinkDevice> mydevice) {
		mMyDlinkDeviceList = mydevice;
	}

	/**
	 * Builds a download URL for a file from the shared settings (ip, port, id) and the protocol's
	 * uid. FM.mDrws is used directly, so getDrws or setDrws must have run first. With the old API,
	 * the stored path is placed directly after the host. With the new API, the GetFile endpoint
	 * gets path and filename in the query and a token whose form depends on the protocol version.
	 */
	public static String makeUrl(DrwsFileInfo fileInfo) {
		String url = "";
		SettingInfo info = getInstance().getSettingInfo();
		String id = info.getId();
		String ip = info.getIp();
		int port = info.getPort();

		if (!FM.mDrws.isNewDrwsAPI()) {
			url = "http://" + ip + ":" + port + "/" + fileInfo.getPath()
					+ "?uid=" + mDrws.getUid() + "&volid="
					+ fileInfo.getVolid();
		} else {
			String Filename = fileInfo.getName();
			String Path = fileInfo.getPath();
			Path = CommonFun.getUTF8FilePath(Path);

			String filename = "";
			try {

				// URLEncoder encodes spaces as "+", so they are turned into "%20" afterwards, for
				// example "my song.mp3" becomes "my%20song.mp3". If encoding fails the filename
				// stays empty.
				filename = URLEncoder.encode(Filename, "utf-8");

				filename = filename.replace("+", "%20");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// d is the relative request without a token. Only the API 201+ branch signs it, so its
			// parameter order must stay identical to the URL built from it.
			String d = "dws/api/GetFile?id=" + id + "&uid="
					+ mDrws.getUid() + "&volid=" + fileInfo.getVolid()
					+ "&path=" + Path + "&filename=" + filename;

			if(mDrws.getDrwsVer() < DrwsProtocol.API_VER_201)
			{
				// Before API 201 the token comes only from the operation name and is placed right
				// after id.
				String tok = mDrws.genToken("GetFile");
					url = "http://" + ip + ":" + port + "/dws/api/GetFile?id="
							+ id + "&tok=" + tok + "&uid=" + mDrws.getUid()
							+ "&volid=" + fileInfo.getVolid() + "&path=" + Path
							+ "&filename=" + filename;
			}
			else
			{
				// From API 201 on, the token is derived from the full request string d and
				// appended last, so any change to the query must be made in both d and url.
				String tok = mDrws.genTokenV201(d);
				url = "http://" + ip + ":" + port + "/dws/api/GetFile?id="
						+ id + "&uid=" + mDrws.getUid()
						+ "&volid=" + fileInfo.getVolid() + "&path=" + Path
						+ "&filename=" + filename + "&tok=" + tok;
			}
		}

		return url;
	}

	public SettingInfo getSettingInfo() {
		return mSettingInfo;
	}

	/**
	 * Copies six fields into the existing settings object instead of replacing it, so objects
	 * already obtained from getSettingInfo see the change. Fields of info other than these six are
	 * not copied. Returns the shared object, not info.
	 */
	public SettingInfo setSettingInfo(SettingInfo info) {
		mSettingInfo.setId(info.getId());
		mSettingInfo.setIp(info.getIp());
		mSettingInfo.setPort(info.getPort());
		mSettingInfo.setPwd(info.getPwd());
		mSettingInfo.setBackgroundMode(info.getBackgroundMode());
		mSettingInfo.setLang(info.getLang());
		return mSettingInfo;
	}

	public static List<DrwsFileInfo> getFileInfos() {
		return mFileInfos;
	}

	public static void setFileInfos(List<DrwsFileInfo> fileInfos) {
		mFileInfos = fileInfos;
	}

	public List<DrwsRootInfo> getRootInfos() {
		return mRootInfos;
	}

	public void setRootInfos(List<DrwsRootInfo> rootInfos) {
		mRootInfos = rootInfos;
	}

	public static DrwsProtocol getDrws() {
		// Created lazily. setDrws can replace it, and later calls then return the new object.
		if (mDrws == null) {
			mDrws = new DrwsProtocol();
		}
		return mDrws;
	}

	public static void setDrws(DrwsProtocol p) {
		mDrws = p;
	}

	public String getWorkingFolder() {
		return mWorkingFolder;
	}

	public void setWorkingFolder(String dir) {
		mWorkingFolder = dir;
	}

	public String getSDRoot() {
		return mSDRoot;
	}

	public void setSDRoot(String dir) {
		mSDRoot = dir;
	}

	public static FavCtrl getFavCtrl(Context c) {
		// The context is used only when the controller is first created; contexts passed on later
		// calls are ignored.
		if (mFavCtrl == null) {
			mFavCtrl = new FavCtrl(c);
		}
		return mFavCtrl;
	}

	public static void setFavCtrl(FavCtrl c) {
		mFavCtrl = c;
	}

	private static DrwsUpload mDrwsUpload = new DrwsUpload();

	public static String getCurrentRemoteDir() {
		return mCurrentRemoteDir;
	}

	public static void setCurrentRemoteDir(String dir) {
		mCurrentRemoteDir = dir;
	}

	public static void preparePlayList() {
		// May store null when no root info is available, in which case getPlayList later
		// substitutes a list with only the default entry.
		mPlayList = getPlayListFromRemote();
	}

	/**
	 * Deletes the remote .dpl file for each given playlist and removes that playlist from
	 * mPlayList. The new API uses the node and volid picked earlier by getPlayListFromRemote or
	 * uploadPlayList; the old API uses the first root's volume name and id. Any exception, such as
	 * an empty root list or a failed listing, is printed and stops the rest of the removals.
	 */
	public static void removePlayList(List<PlayList> list) {
		try {
			String path = null;
			String volid = null;
			if (mDrws.isNewDrwsAPI()) {
				path = mNodeNameForPL;
				volid = mVolidForPL;
			} else {
				path = mRootInfos.get(0).getVolname();
				volid = mRootInfos.get(0).getVolid();
			}
			// "%2F" is an encoded slash, so with path "vol1" and id "u1" the folder is
			// "vol1%2F_dpl%2Fu1".
			String remotePath = path + "%2F" + "_dpl" + "%2F"
					+ mSettingInfo.getId();
			ParamForListFile param = new ParamForListFile();
			param.path = remotePath;
			param.volid = volid;
			List<DrwsFileInfo> remoteList = mDrws.listFile(param, null);
			for (DrwsFileInfo fileInfo : remoteList) {
				for (PlayList pl : list) {
					String fileName = fileInfo.getName();
					// replace strips every ".dpl" in the name, so "road.dpl" matches the playlist
					// named "road".
					String temp = fileName.replace(".dpl", "");
					if (temp.equals(pl.getListName())) {
						ParamForDelFile param1 = new ParamForDelFile();
						param1.volid = volid;
						param1.path = remotePath;
						ArrayList<String> arrFileName = new ArrayList<String>();
						String encodeFileName = "";
						try {
							encodeFileName = URLEncoder.encode(fileName,
									"utf-8");
							encodeFileName = encodeFileName.replace("+", "%20");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						arrFileName.add(encodeFileName);
						param1.arrFileName = arrFileName;
						mDrws.delFile(param1, null);
						mPlayList.remove(pl);
						// Stops after the first matching playlist for this remote file and moves
						// on to the next remote file.
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds mPlayList from the server and returns it. It returns null when there are no root
	 * infos. Otherwise the first entry is always a fresh "Last added" list, followed by one entry
	 * per remote .dpl file whose content could be fetched.
	 */
	private static List<PlayList> getPlayListFromRemote() {
		try {
			Log.i("tag", "start getPlayListFromRemote");
			
			String SDRoot = FM.getInstance().getSDRoot() + "/" + "_dpl";
			if (mRootInfos == null || mRootInfos.size() == 0) {
				return null;
			}
			String path = null;
			String volid = null;
			if (mDrws.isNewDrwsAPI()) {

				// If either value is missing, both are taken from the first root and its first
				// node name; once set they persist until resetPL or uploadPlayList changes them.
				if (mNodeNameForPL == null || mVolidForPL == null) {
					mVolidForPL = mRootInfos.get(0).getVolid();
					mNodeNameForPL = mRootInfos.get(0).getNodeName().get(0);
				}

				path = mNodeNameForPL;
				volid = mVolidForPL;
			} else {
				path = FM.getInstance().getRootInfos().get(0).getVolname();
				volid = FM.getInstance().getRootInfos().get(0).getVolid();
			}
			String remotePath = path + "%2F" + "_dpl" + "%2F"
					+ FM.getInstance().getSettingInfo().getId();
			ParamForListFile param = new ParamForListFile();
			param.path = remotePath;
			param.volid = volid;

			List<DrwsFileInfo> remoteList = mDrws.listFile(param, null);
			mPlayList = new ArrayList<PlayList>();
			// 1. add "Last added" playList here.
			PlayList pl = new PlayList();
			pl.setVer("1");
			pl.setDate((new SimpleDateFormat("yyyy-MM-dd hh:mm:ss"))
					.format(new Date()));
			pl.setListName("Last added");
			mPlayList.add(pl); // pl size = 1 , it means only "last add" in
								// play list.
			if (remoteList == null)
				return mPlayList;
			for (DrwsFileInfo item : remoteList) {
				String fileName = item.getName();
				String extName = "";
				int extIndex;
				// The extension is taken after the last dot and lower-cased, so "Mix.DPL" is
				// accepted, while a name with no dot gets "" and is skipped.
				extIndex = fileName.lastIndexOf(".");
				if (extIndex >= 0) {
					extName = fileName.substring(extIndex + 1).toLowerCase();
				}
				if (!extName.equals("dpl"))
					continue;
				String fileName1 = URLEncoder.encode(fileName, "utf-8");
				fileName1 = fileName1.replace("+", "%20");
				String path1 = remotePath + "%2F" + fileName1;

				// Writing volid and the encoded full path into the listing entry lets makeUrl
				// build the fetch URL from it.
				item.setVolid(volid);
				item.setPath(path1); // set real path to make url.
				String url = makeUrl(item);
				String playListStr = CommonFun.getRemoteFileContent(url);

				// A file whose content cannot be fetched is skipped. One that fetches but does not
				// parse still appears as an empty PlayList named after the file.
				if (playListStr != null) {
					PlayList temp = parserPlayList(playListStr);
					String name = item.getName();
					String temp1 = name.replace(".dpl", "");
					if (temp == null) {
						temp = new PlayList();
					}
					temp.setListName(temp1);
					mPlayList.add(temp);
				}
			}

			Log.i("tag", "End getPlayListFromRemote");
		} catch (IOException e) {
			Log.i("tag", e.getMessage());
		}

		return mPlayList;
	}

	private static PlayList parserPlayList(String str) {

		// A parser is created with a null argument for each call, used only to parse playlist
		// JSON.
		return (new DrwsParser(null)).parsetPlayList(str);
	}

	private static PlayList getDefaultPlayList() {
		PlayList pl = new PlayList();
		pl.setVer("1");
		pl.setDate((new SimpleDateFormat("yyyy-MM-dd hh:mm:ss"))
				.format(new Date()));
		pl.setListName("Last added");
		return pl;
	}

	/**
	 * Never returns null or an empty list: the default "Last added" entry is added in either case,
	 * and the result is the shared list itself.
	 */
	public static List<PlayList> getPlayList() {

		if (mPlayList == null) {
			if (mPlayList == null) {
				mPlayList = new ArrayList<PlayList>();
				PlayList pl = getDefaultPlayList();
				mPlayList.add(pl);
			}
		} else {
			if (mPlayList.size() == 0) {
				mPlayList.add(getDefaultPlayList());
			}
		}

		return mPlayList;
	}

	public static void setPlayList(List<PlayList> list) {
		mPlayList = list;
	}

	static String makeJson(PlayList pl) {
		// Gson serialises the PlayList's fields, and uploadPlayList stores this JSON as the .dpl
		// file body.
		Gson gson = new Gson();
		return gson.toJson(pl);
	}

	/**
	 * Returns false only when mPlayList is null. true means the worker thread started, not that
	 * the upload worked; the outcome arrives through listener. The thread needs a non-empty
	 * mRootInfos; otherwise the first step throws and the error is only logged.
	 */
	public static boolean uploadPlayList(IDrwsListener listener) {

		if (mPlayList == null)
			return false;

		mUploadListener = listener;

		final Thread thread = new Thread(new Runnable() {
			public void run() {
				try {

					String path;
					String dirName;

					ParamForAddDir param = new ParamForAddDir();
					// Unlike getPlayListFromRemote, this always overwrites the playlist volume and
					// node with the first root's values, whatever was chosen before.
					mVolidForPL = mRootInfos.get(0).getVolid();
					mNodeNameForPL = mRootInfos.get(0).getNodeName().get(0);
					// Pass 0 creates "_dpl" under the root and pass 1 creates "<id>" under
					// "<root>%2F_dpl". Both passes reuse one param object, so pass 1 keeps the
					// volid set in pass 0.
					for (int i = 0; i < 2; i++) {
						if (i == 0) {

							if (mDrws.isNewDrwsAPI()) {
								path = mNodeNameForPL;
								param.path = path;
								param.volid = mVolidForPL;
							} else {
								path = mRootInfos.get(0).getVolname();
								param.path = path;
								param.volid = mRootInfos.get(0).getVolid();
							}
							dirName = "_dpl";
							dirName = CommonFun.getUTF8String(dirName);
							param.dirName = dirName;
						} else {
							if (mDrws.isNewDrwsAPI()) {
								path = mNodeNameForPL;
								param.path = path + "%2F" + "_dpl";
							} else {
								path = mRootInfos.get(0).getVolname();
								param.path = path + "%2F" + "_dpl";
							}
							dirName = mSettingInfo.getId();
							dirName = CommonFun.getUTF8String(dirName);
							param.dirName = dirName;
						}
						// After the loop this holds the pass-1 path "<root>%2F_dpl", to which
						// listPlayListFile appends "%2F<id>" for each upload entry.
						mPathForPL = param.path;

						getDrws().addDir(param, new IDrwsListener() {
							public void taskCompleted(long id, String lPath,
									String rPath) {
							}

							@Override
							public void progress(int id, int percent) {

							}

							@Override
							public void error(int id, String path) {
								Log.i("tag", "do addDir error.id=" + id
										+ ",error=" + path);
							}
						});
					}

					String SDRoot = FM.getInstance().getSDRoot() + "/" + "_dpl";
					File f = new File(SDRoot);
					// first step: create directory at SD card.
					if (!f.exists() || f.isFile()) {
						// When the folder already exists its files are deleted, so only the lists
						// written below end up in the folder and get uploaded.
						f.mkdir();
					} else {
						// remove files in this directory
						File fl[] = f.listFiles();
						if (fl != null) {
							for (File tmp : fl) {
								tmp.delete();
							}
							fl = null;
						}
					}
					// second step: create file into directory.
					for (PlayList pl : mPlayList) {
						String json = makeJson(pl);
						Log.i("tag", "Json String=" + json);
						File tmpFile = new File(SDRoot, pl.getListName()
								+ ".dpl");
						// A list name that resolves outside SDRoot, for example one containing
						// "../", is skipped and never written.
						if (!isInsideDir(f, tmpFile)) {
							Log.i("tag", "skip play list file=" + pl.getListName());
							continue;
						}
						Writer writer = new BufferedWriter(new FileWriter(
								tmpFile));
						writer.write(json);
						writer.close();
					}

					// third step: upload files to NAS.
					mFilePathForPL = listPlayListFile(SDRoot);

					// Removes the "Last added" file so it is not uploaded. The break right after
					// remove keeps the for-each loop from failing with
					// ConcurrentModificationException. contains matches any file name holding that
					// text.
					for (DrwsFilePath filePath: mFilePathForPL){
						if (filePath.getFileName().contains("Last added")){
							mFilePathForPL.remove(filePath);
							break;
						}
					}

					// Index 0 of mPlayList is the "Last added" entry, so selection position 0
					// refers to mPlayList.get(1). If the list of files to upload is empty, get(0)
					// throws, and the exception is printed before the upload message is still
					// sent.
					if (getSelPositionPlayList() != -1) {
						try {
							ArrayList<String> arrFileName = new ArrayList<String>();
							String listName = mPlayList.get(getSelPositionPlayList() + 1).getListName() + ".dpl";
							String encodeListName = "";
							try {
								encodeListName = URLEncoder.encode(listName,
										"UTF-8");
								encodeListName = encodeListName.replace("+",
										"%20");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							arrFileName.add(encodeListName);
							ParamForDelFile param1 = new ParamForDelFile();
							param1.volid = FM.mFilePathForPL.get(0).getVolid();
							param1.path = FM.mFilePathForPL.get(0)
									.getRemotePath();
							param1.arrFileName = arrFileName;
							FM.getDrws()
									.delFile(param1, new IDrwsListener() {

										@Override
										public void progress(int id, int percent) {

										}

										@Override
										public void error(int id, String path) {
											final Context ctx = FM.getInstance().getMainContext();
											if (ctx == null)
												return;
											// The error toast is posted to mHandler so it is
											// created on that handler's Looper thread rather than
											// in the callback's thread.
											mHandler.post(new Runnable() {
												public void run() {
											Toast.makeText(
													ctx,
													"delete play list file error",
													Toast.LENGTH_LONG).show();
												}
											});
										}

										@Override
										public void taskCompleted(long id,
												String lPath, String rPath) {
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Sent last, after mFilePathForPL is assigned, because mHandler reads that
					// list as soon as it handles the message.
					Message msg = new Message();
					msg.what = ID_UPLOAD_PL;
					mHandler.sendMessage(msg);

				} catch (Exception e) {
					Log.i("tag", "FM.uploadPlayList error=" + e.getMessage());
				}
			}
		});
		thread.start();

		return true;
	}

	/**
	 * Compares canonical paths, with a separator added to the folder path, so "/sd/_dpl2/a" is not
	 * taken as inside "/sd/_dpl". An IOException from canonicalisation propagates to the caller.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Describes every file in dirPath whose name contains ".dpl" as an upload entry. All entries
	 * share the remote folder mPathForPL + "%2F<id>" and the volid mVolidForPL, so uploadPlayList
	 * must set those first. Returns an empty list when external storage is removed, and a partial
	 * list if an exception occurs partway.
	 */
	private static List<DrwsFilePath> listPlayListFile(String dirPath) {
		List<DrwsFilePath> list = new ArrayList<DrwsFilePath>();
		try {
			if ((Environment.getExternalStorageState()
					.equals(Environment.MEDIA_REMOVED))
					|| (dirPath == "")) {
				/* Check sdcard status */
				list.clear();
			} else {
				list.clear();
				File dir = new File(dirPath);
				if (dir.exists() && dir.isDirectory()) {
					File files[] = dir.listFiles();
					if (files != null) {
						for (File f : files) {
							String fileName = f.getName();
							if (fileName.contains(".dpl")) {
								DrwsFilePath info = new DrwsFilePath();
								info.setFileName(f.getName());
								info.setID(CommonFun.getRandomNum(5));
								info.setLocalPath(f.getAbsolutePath());
								String name = f.getName();
								String filename = URLEncoder.encode(name,
										"utf-8");
								filename = filename.replace("+", "%20");
								info.setRemotePath(mPathForPL + "%2F"
										+ mSettingInfo.getId());
								info.setSize(Long.valueOf(f.length()).toString());
								info.setVolid(mVolidForPL);
								list.add(info);
							}
						}
					}

				}
			}
		} catch (Exception e) {

		}
		return list;
	}

	public static List<PlayData> getLastPlayData() {
		// Created lazily; a later setLastPlayData(null) makes the next call create a fresh empty
		// list.
		if (mLastPlayData == null) {
			mLastPlayData = new ArrayList<PlayData>();
		}
		return mLastPlayData;
	}

	public static void setLastPlayData(List<PlayData> list) {
		mLastPlayData = list;
	}

	public static String getCurrentVolid() {
		return mCurrentVolid;
	}

	public static void setCurrentVolid(String s) {
		mCurrentVolid = s;
	}

	/**
	 * Both accessors take the class lock, so replacing the list and reading it do not interleave.
	 * Changes made to the returned list are not covered by that lock.
	 */
	public synchronized static List<DrwsFilePath> getFileUpload() {
		if (mFileUpload == null) {
			mFileUpload = new ArrayList<DrwsFilePath>();
		}
		return mFileUpload;
	}

	public synchronized static void setFileUpload(List<DrwsFilePath> arr) {
		mFileUpload = arr;
	}

	private static List<DrwsFileInfo> mMusicInfos;

	public static List<DrwsFileInfo> getMusicInfos() {
		return mMusicInfos;
	}

	public static void setMusicInfos(List<DrwsFileInfo> infos) {
		mMusicInfos = infos;
	}

	private static List<String> mVolNameForNewAPI;
	private static List<String> mVolIdForNewAPI;
	private static List<String> mNodeNameForNewAPI;
	private static String mPicDir = "";

	public static List<String> getVolNameForNewAPI() {
		return mVolNameForNewAPI;
	}

	public static void setVolNameForNewAPI(List<String> name) {
		mVolNameForNewAPI = name;
	}

	public static List<String> getVolIdForNewAPI() {
		return mVolIdForNewAPI;
	}

	public static void setVolIdForNewAPI(List<String> id) {
		mVolIdForNewAPI = id;
	}

	public static List<String> getNodeNameForNewAPI() {
		return mNodeNameForNewAPI;
	}

	public static void setNodeNameForNewAPI(List<String> pathID) {
		mNodeNameForNewAPI = pathID;
	}

	public static String getPicDir() {
		return mPicDir;
	}

	public static void setPicDir(String dir) {
		mPicDir = dir;
	}

	public static String getMyDlinkAccount() {
		return mMyDlinkAccount;
	}

	public static void setMyDlinkAccount(String m) {
		mMyDlinkAccount = m;
	}

	public static String getMyDlinkPwd() {
		return mMyDlinkPwd;
	}

	public static void setMyDlinkPwd(String m) {
		mMyDlinkPwd = m;
	}

	/**
	 * -1 means no playlist is selected. uploadPlayList adds one to any other value to skip the
	 * leading "Last added" entry.
	 */
	private static int mSelPositionPlayList = -1;

	public static void setSelPositionPlayList(int i) {
		mSelPositionPlayList = i;
	}

	public static int getSelPositionPlayList() {
		return mSelPositionPlayList;
	}

	private static boolean mIsUploadFilesFinish;

	public static void setUploadFilesFinish(boolean mIsUploadFilesFinish) {
		FM.mIsUploadFilesFinish = mIsUploadFilesFinish;
	}

	public static boolean getUploadFilesFinish() {
		return FM.mIsUploadFilesFinish;
	}

	private static boolean mIsUploadContentHome;

	public static void setUploadContentHome(boolean mIsUploadContentHome) {
		FM.mIsUploadContentHome = mIsUploadContentHome;
	}

	public static boolean getUploadContentHome() {
		return FM.mIsUploadContentHome;
	}

	private static boolean mIsUploadContentBack;

	public static void setUploadContentBack(boolean mIsUploadContentBack) {
		FM.mIsUploadContentBack = mIsUploadContentBack;
	}

	public static boolean getUploadContentBack() {
		return FM.mIsUploadContentBack;
	}

	/**
	 * Builds one online router Device per openapi record. A non-numeric mydlink id throws
	 * NumberFormatException to the caller. The MAC comes from the matching entry in
	 * deviceListInfoList, or "" if there is none. A blank public port becomes -1. Devices whose
	 * model the filter controller reports as filtered are left out.
	 */
	public List<Device> getDevListByOpenapi(
			ArrayList<DeviceInfo> deviceInfoList,
			ArrayList<DeviceListInfo> deviceListInfoList, FilterCtrl filterCtl) {
		List<Device> deviceList = new ArrayList<Device>();

		for (DeviceInfo deviceInfo : deviceInfoList) {
			Device device = new Device();
			device.set_mydlinkno(Integer.parseInt(deviceInfo.getMydlinkId()));
			device.set_mac(getMydlinkDeviceMac(deviceInfo.getMydlinkId(),
					deviceListInfoList));
			// Every device gets the same fixed last-access value, already in URL-encoded form.
			device.set_last_access_time("1970-01-01%2008%3A00%3A00.000000");
			device.set_device_name(deviceInfo.getDeviceName());
			device.set_model(DlinkModel.getModel(deviceInfo.getDeviceModel()));
			device.set_interface(deviceInfo.getAuth_key());
			device.set_local_ip(deviceInfo.getPrivateIP());
			device.set_upnp_ip(deviceInfo.getPublicIP());
			device.set_device_type(Device.DeviceType.ROUTER_DEVICE);
			if (deviceInfo.getPublicPort() != null
					&& !deviceInfo.getPublicPort().equals("")) {
				device.set_upnp_port(Integer.parseInt(deviceInfo.getPublicPort()));
			} else {
				device.set_upnp_port(-1);
			}

			device.set_device_password(deviceInfo.getDevicePassword());
			device.set_site(deviceInfo.getSignal_addr());
			device.set_online(true);
			if (!filterCtl.isFilterMode(deviceInfo.getDeviceModel())) {
				deviceList.add(device);
			}
		}

		return deviceList;
	}

	/**
	 * Parses a text reply whose first line must start with "success"; if it does not, null is
	 * returned. Each later line is comma-separated: 0 id, 1 mac, 2 last access, 3 model, 4 name, 5
	 * interface, 6 local ip, 7 upnp ip, 8 port, 9 encoded password, 10 site. A line with fewer
	 * than 11 fields throws ArrayIndexOutOfBoundsException. String.split drops trailing empty
	 * fields, so a line whose last fields are empty counts as short.
	 */
	public List<Device> getDevList(String in, FilterCtrl filterCtl) {
		String out[] = in.split("\n");
		boolean flag = false;

		List<Device> devList = new ArrayList<Device>();
		for (String d : out) {
			// A later line that also starts with "success" is not skipped; it is parsed as a
			// device line.
			if (d.startsWith("success") && !flag) {
				flag = true;
			} else {
				if (!flag)
					return null;
				String[] dev = d.split(",");
				Device tmp = new Device();
				tmp.set_mydlinkno(Integer.parseInt(dev[0]));
				tmp.set_mac(dev[1]);
				tmp.set_last_access_time(dev[2]);
				tmp.set_device_name(dev[4]);
				tmp.set_model(DlinkModel.getModel(dev[3]));
				tmp.set_interface(dev[5]);
				tmp.set_local_ip(dev[6]);
				tmp.set_upnp_ip(dev[7]);
				tmp.set_device_type(Device.DeviceType.ROUTER_DEVICE);
				// split never yields null, so only the empty check matters; an empty port field
				// becomes -1.
				if (dev[8] != null && !dev[8].equals("")) {
					tmp.set_upnp_port(Integer.parseInt(dev[8]));
				} else {
					tmp.set_upnp_port(-1);
				}

				// The raw value is stored first so it remains if decoding throws
				// UnsupportedEncodingException. A malformed "%" sequence makes decode throw
				// IllegalArgumentException, which is not caught.
				tmp.set_device_password(dev[9]);
				try {
					tmp.set_device_password(java.net.URLDecoder.decode(dev[9],
							"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				tmp.set_site(dev[10]);
				tmp.set_online(true);
				if (!filterCtl.isFilterMode(dev[3])) {
					devList.add(tmp);
				}
			}
		}
		return devList;
	}

	/**
	 * Same mapping as getDevListByOpenapi but into MyDlinkDevice, keeping the record's own online
	 * flag and the raw model name. Filtered and kept models are logged either way.
	 */
	public List<MyDlinkDevice> getMyDlinkDevListByOpenapi(
			ArrayList<DeviceInfo> deviceInfoList,
			ArrayList<DeviceListInfo> deviceListInfoList, FilterCtrl filterCtl) {
		List<MyDlinkDevice> devList = new ArrayList<MyDlinkDevice>();
		for (DeviceInfo deviceInfo : deviceInfoList) {
			MyDlinkDevice myDlinkDevice = new MyDlinkDevice();
			myDlinkDevice.setMydlinkno(Integer
					.parseInt(deviceInfo.getMydlinkId()));
			myDlinkDevice.setMac(getMydlinkDeviceMac(deviceInfo.getMydlinkId(),
					deviceListInfoList));
			myDlinkDevice.setDeviceName(deviceInfo.getDeviceName());
			myDlinkDevice.setModelName(deviceInfo.getDeviceModel());
			myDlinkDevice.setOnline(deviceInfo.isOnline());
			myDlinkDevice.setPassword(deviceInfo.getDevicePassword());

			if (!filterCtl.isFilterMode(deviceInfo.getDeviceModel())) {
				Log.i("tag",
						String.format("isFilterMode = false[%s]",
								myDlinkDevice.getModelName()));
				devList.add(myDlinkDevice);
			} else {
				Log.i("tag",
						String.format("isFilterMode = true[%s]",
								myDlinkDevice.getModelName()));
			}
		}
		return devList;
	}

	/**
	 * Linear search that returns the MAC of the first entry with an equal mydlink id, or "" when
	 * the list is null or nothing matches.
	 */
	private String getMydlinkDeviceMac(String mydlinkId,
			ArrayList<DeviceListInfo> deviceListInfoList) {
		String result = "";
		if (deviceListInfoList != null) {
			for (DeviceListInfo info : deviceListInfoList) {
				if (mydlinkId.equals(info.getMydlink_id())) {
					result = info.getMac();
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Same reply format as getDevList but needs a twelfth field: index 11 is parsed as an integer
	 * and any non-zero value marks the device online. Lines with fewer fields, or a non-numeric
	 * field 11, throw to the caller.
	 */
	public List<MyDlinkDevice> getMyDlinkDevList(String in, FilterCtrl filterCtl) {
		String out[] = in.split("\n");
		boolean flag = false;

		List<MyDlinkDevice> devList = new ArrayList<MyDlinkDevice>();
		for (String d : out) {
			if (d.startsWith("success") && !flag) {
				flag = true;
			} else {
				if (!flag)
					return null;
				String[] dev = d.split(",");
				MyDlinkDevice tmp = new MyDlinkDevice();
				tmp.setMydlinkno(Integer.parseInt(dev[0]));
				tmp.setMac(dev[1]);
				tmp.setDeviceName(dev[4]);
				tmp.setModelName(dev[3]);
				if (Integer.valueOf(dev[11]) != 0) {
					tmp.setOnline(true);
				} else {
					tmp.setOnline(false);
				}
				tmp.setPassword(dev[9]);
				try {
					tmp.setPassword(java.net.URLDecoder.decode(dev[9], "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (!filterCtl.isFilterMode(dev[3])) {
					Log.i("tag",
							String.format("isFilterMode = false[%s]",
									tmp.getModelName()));
					devList.add(tmp);
				} else {
					Log.i("tag",
							String.format("isFilterMode = true[%s]",
									tmp.getModelName()));
				}
			}
		}
		return devList;
	}

	public boolean isFavoriteOnly() {
		return mFavoriteOnly;
	}

	public void setFavoriteOnly(boolean favoriteOnly) {
		mFavoriteOnly = favoriteOnly;
	}

	public boolean isBackFromDevicePage() {
		return mBackFromDevicePage;
	}

	public void setBackFromDevicePage(boolean backFromDevicePage) {
		mBackFromDevicePage = backFromDevicePage;
	}

	public boolean isLogout() {
		return mLogout;
	}

	public void setLogout(boolean mLogout) {
		FM.mLogout = mLogout;
	}

	public static List<Device> getDeviceList() {
		return mDeviceList;
	}

	public static void setDeviceList(List<Device> mDeviceList) {
		FM.mDeviceList = mDeviceList;
	}

	public static ServiceConnection getServiceConnect() {
		return mServiceConnect;
	}

	public static void setServiceConnect(ServiceConnection mServiceConnect) {
		FM.mServiceConnect = mServiceConnect;
	}

	private static boolean mTechMode;

	public static boolean isTechMode() {
		return mTechMode;
	}

	public static void setTechMode(boolean techMode) {
		mTechMode = techMode;
	}

	public static void setLinkState(int LinkState) {
		mLinkState = LinkState;
	}

	public static int getLinkState() {
		return mLinkState;
	}

	private static boolean mShowLoginString;

	public static void setShowLoginString(boolean showLoginString) {
		mShowLoginString = showLoginString;
	}

	public static boolean getShowLoginString() {
		return mShowLoginString;
	}

	/**
	 * -1 until a click position is stored.
	 */
	private static int mMusicCurClick = -1;

	public static void setMusicCurClick(int click) {
		mMusicCurClick = click;
	}

	public static int getMusicCurClick() {
		return mMusicCurClick;
	}

	private static Device mDevice;

	public static void setKeepDevice(Device dev) {
		mDevice = dev;
	}

	public static Device getKeepDevice() {
		return mDevice;
	}

	/**
	 * Starts as true until setDoNotReConnect changes it.
	 */
	private static boolean mDoNotReConnect = true;

	public static boolean getDoNotReConnect() {
		return mDoNotReConnect;
	}

	public static void setDoNotReConnect(boolean setReConnect) {
		mDoNotReConnect = setReConnect;
	}

	public static boolean getIsOpenFile() {
		return mIsOpenFile;
	}

	public static void setIsOpenFile(boolean Open) {
		mIsOpenFile = Open;
	}

	public static boolean getIsTunnelErr() {
		return mTunnelErr;
	}

	public static void setIsTunnelErr(boolean Open) {
		mTunnelErr = Open;
	}

	public static void setDrwsUpload(DrwsUpload upload) {
		mDrwsUpload = upload;
	}

	public static DrwsUpload getDrwsUpload() {
		return mDrwsUpload;
	}

	/**
	 * Created once and handed out by reference, so every caller adds to and reads the same
	 * download list.
	 */
	private static List<FlowPage.DownloadItem> mDownloadArr = new ArrayList<FlowPage.DownloadItem>();

	public static List<FlowPage.DownloadItem> getDownloadArr() {
		return mDownloadArr;
	}

	private static boolean mIsFirstInstall = false;

	public static void setIsFirstInstall(boolean b) {
		mIsFirstInstall = b;
	}

	public static boolean getIsFirstInstall() {
		return mIsFirstInstall;
	}

	/**
	 * Defaults to the loopback address and port 0 until a direct connection sets real values.
	 */
	private static String mDirectIP = "127.0.0.1";
	private static int mDirectPort = 0;

	public static void setDirectIP(String ip) {
		mDirectIP = ip;
	}

	public static String getDirectIP() {
		return mDirectIP;
	}

	public static void setDirectPort(int port) {
		mDirectPort = port;
	}

	public static int getDirectPort() {
		return mDirectPort;
	}

	private static DeviceCombine mCombineDevice;

	public static DeviceCombine getCombineDevice() {
		return mCombineDevice;
	}

	public static void setCombineDevice(DeviceCombine dc) {
		mCombineDevice = dc;
	}

	private static boolean mIsDevLstBtnShow = false;
	public static void setIsDevLstBtnShow(boolean v) {
		mIsDevLstBtnShow = v;
	}
	public static boolean getIsDevLstBtnShow() {
		return mIsDevLstBtnShow;
	}

	/**
	 * Starts at 1 until setLegalID stores another value.
	 */
	private static int mLegalID = 1;

	public static void setLegalID(int v) {
		mLegalID = v;
	}

	public static int getLegalID() {
		return mLegalID;
	}

    private static SettingInfo mKeepChangePortInfo = null;
    
    public static void setKeepChangePortInfo(SettingInfo info)
    {
    	mKeepChangePortInfo = info;
    }
    
    public static SettingInfo getKeepChangePortInfo()
    {
    	return mKeepChangePortInfo;
    }

	public static List<SupportDevice> getSupportDeviceFromServer() {
		String url = "http://devices-config.example/devices.cfg";
		String result = CommonFun.getRemoteFileContent(url);

		// Only CRLF pairs are removed before parsing; lone line feeds are kept.
		result = result.replace("\r\n", "");
		Log.i("device", "get response = " + result);
		DeviceParserV100 parser = new DeviceParserV100();
		// The parser is told to keep only devices listed under this support keyword. The resulting
		// list may be null, which is passed on to the caller.
		parser.setSupportKeyword("mydlink_shareport");
		List<SupportDevice> supportList = parser.getSupportDevice(result);
		if (supportList != null) {
			Log.i("mydlink", "support count=" + supportList.size());
		}
		return supportList;
	}

	public DownloadQueueService getDownloadService() {
		return this.mDownloadService;
	}

	public void setDownloadService(DownloadQueueService service) {
		this.mDownloadService = service;
	}

	public static Bitmap getIconFromLocal(String filepath) {
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(filepath);
	}

	public static void storeIconToTmpFile(Bitmap bitMap, String path) {
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(path);
			// PNG is lossless, so the quality value 100 has no effect. Any failure is printed and
			// the target file may be left partly written.
			bitMap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
