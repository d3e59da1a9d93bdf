/*
 * Keeps the list of favourite files, each pairing a remote path with a local path, and stores it
 * through JSONDB as one JSON object under a fixed key. The constructor loads the list. addFav and
 * removeFav change the in-memory list and then rewrite the whole stored object. Files are matched
 * by exact string comparison of their remote paths. mMapDownloading is a separate map handed to
 * callers for per-file download state.
 */
package com.drarano.srd1.app.shareport.ctrl;

import android.content.Context;

import com.drarano.srd1.app.shareport.db.JSONDB;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * JSONObject
 * key: remote path
 * value: local path
 */
public class FavCtrl {
	List<DrwsFilePath> mFavPath = null;
	Context mContext;
	JSONDB mDB;
	JSONArray mJsonArray;
	
	String KEY = "FAVKEY";
	static String PREFIX = "FAVDB";
	
	// 下載狀態提示
	HashMap<String, Boolean> mMapDownloading = null;
	
	public HashMap<String, Boolean> getmMapDownloading() {
		return mMapDownloading;
	}

	public FavCtrl(Context context) {
		mContext = context;
		mFavPath = getFavList();
		mMapDownloading = new HashMap<String, Boolean>();
	}
	
	/**
	 * Deletes the stored entry, then saves a newly built object. Keys are unique, so if two remote
	 * paths are the same the later local path wins. An entry whose put fails is skipped.
	 */
	void updateJSON(List<DrwsFilePath> list) {
		JSONDB.remove(mContext, FavCtrl.PREFIX, KEY);
		
		JSONObject jsonObj = new JSONObject();
		
		for (DrwsFilePath file: list) {
			try {
				jsonObj.put(file.getRemotePath(), file.getLocalPath());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONDB.saveJSONObject(mContext, FavCtrl.PREFIX, KEY, jsonObj);		
	}
	
	/**
	 * Adding a file that is already a favourite does not add it again, but storage is still
	 * rewritten.
	 */
	public void addFav(DrwsFilePath file) {
		if (isFavFile(file) != true) {
			mFavPath.add(file);
		}
		
		updateJSON(mFavPath);
	}
	
	public void removeFav(DrwsFilePath file, boolean bRemoveFile) {	
		if (isFavFile(file) == true) {			
			DrwsFilePath found = null;
			
			for (DrwsFilePath a: mFavPath) {
				if (a.getRemotePath().compareTo(file.getRemotePath()) == 0) {
					found = a;
					break;
				}
			}
			
			if (found != null) {
				if (bRemoveFile == true) {
					String localPath = found.getLocalPath();
					
					if (localPath.contains("file://")) {
						localPath = localPath.replace("file://", "");
					}
					
					File f = new File(localPath);
					if (f.exists() == true) {
						f.delete();
					}
				}
				
				mFavPath.remove(found);
			}			
		}
		
		updateJSON(mFavPath);
	}
	
	public boolean isFavFile(DrwsFilePath file) {
		if (file == null) {
			return false;
		}
		
		// Treats a list that was never loaded, or a file without a remote path, as not a
		// favourite.
		if (mFavPath == null || file.getRemotePath() == null) {
			return false;
		}
		
		for (DrwsFilePath a: mFavPath) {
			if (file.getRemotePath().compareTo(a.getRemotePath()) == 0) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Checks the stored JSON text rather than the in-memory list. Backslashes are removed because
	 * org.json writes "/" as "\/". The match is a substring test, so a path found anywhere in a
	 * key or a value counts. Any exception, such as no stored object, gives false.
	 */
	public boolean isFavFile(DrwsFileInfo file) {
		boolean b = false;
		try {
			JSONObject json = JSONDB.loadJSONObject(mContext, FavCtrl.PREFIX, KEY);
			String sJson = json.toString();
			sJson = sJson.replace("\\", "");
			if (sJson.contains(file.getPath()) == true) {
				b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return b;
	}
	
	/**
	 * Reads the stored object one name and value pair at a time with Gson's JsonReader. On any
	 * exception it returns the entries read so far, which is an empty list when nothing is stored.
	 */
	public List<DrwsFilePath> getFavList() {
		List<DrwsFilePath> list = new ArrayList<DrwsFilePath>();;	

		try {
			JSONObject json = JSONDB.loadJSONObject(mContext, FavCtrl.PREFIX, KEY);
			
			String jsonText = json.toString();
			JsonReader reader = new JsonReader(new StringReader(jsonText));
			reader.beginObject();
			while (reader.hasNext()) {
				DrwsFilePath file = new DrwsFilePath();
				
				String name = reader.nextName();
				String url = reader.nextString();
				file.setRemotePath(name);
				file.setLocalPath(url);
				
				list.add(file);
			}
			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;		
	}
	
	/**
	 * Counts the in-memory list, which can differ from the stored object when remote paths repeat.
	 */
	public int size() {
		return mFavPath.size();
	}
}
