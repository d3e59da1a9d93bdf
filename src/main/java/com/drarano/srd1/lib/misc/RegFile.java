/*
 * Keeps sectioned key=value settings in an INI-like text file, app.reg, inside the app's files
 * directory. The constructor loads an existing file into an in-memory list of sections. Reads are
 * answered only from that list, and each setValue rewrites the whole file from it. Calls that pass
 * no section use the "General" section. reset deletes the file but leaves the in-memory sections,
 * so a later setValue writes them all back.
 */
package com.drarano.srd1.lib.misc;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class RegFile {
	private final String mRegName = "app.reg";
	private String mDefaultPath;
	private String mRegFilePath;
	private final String mGernalSecName = "General";
	private ArrayList<RegSection> mSections = new ArrayList<RegSection>();
	
	public RegFile(Context context) {
		mDefaultPath = context.getFilesDir().getPath();
		mRegFilePath = mDefaultPath + File.separator + mRegName;
		
		if (isRegFileExist())
			parseRegFile();
	}
	
	/**
	 * A line starting with '[' opens a new section named by the text between its first and last
	 * characters, and key=value lines seen before any section header are dropped. Blank lines are
	 * skipped, and an IOException ends parsing silently, keeping the sections read so far.
	 */
	private void parseRegFile(){
		FileReader fr;
		RegSection section = null;
		try {
			fr = new FileReader(mRegFilePath);
			BufferedReader br = new BufferedReader(fr);
			String str = null;
			while ((str = br.readLine()) != null) {
				str = str.trim();
				if (str.length() == 0)
					continue;
	            if (str.charAt(0) == '[') {
	            	section = new RegSection();
	            	section.mName = str.substring(1, str.length() - 1);
	            	mSections.add(section);
	                continue;
	            }
	            if (section != null){
	            	// The -1 limit keeps trailing empty strings, so "name=" splits into two parts
	            	// with an empty value, while "a=b=c" splits into three parts and is ignored.
	            	String[] values = str.split("=", -1);
	            	if (values.length == 2){
	            		RegData data = new RegData(values[0], values[1]);
	            		section.mData.add(data);
	            	}
	            }
			}
			br.close();
			fr.close();
		} catch (IOException e) {
		}
		
	}
	
	/**
	 * Rewrites the file from scratch, one [name] header per section followed by its key=value
	 * lines, each ended by CRLF; returns false if the file cannot be created or a write fails.
	 */
	private boolean saveRegFile(){
		boolean RetVal = true;
		
		try {
			File f = new File(mDefaultPath, mRegName);
			if (f.exists())
				f.delete();
			
			if (!f.createNewFile())
				return false;
			FileWriter fw = new FileWriter(mRegFilePath);
			for(int i = 0; i < mSections.size(); i++){
				RegSection section = mSections.get(i);
				fw.write("[" + section.mName + "]\r\n");
				for (int j = 0; j < section.mData.size(); j++){
					fw.write(section.mData.get(j).mKey + "=" + section.mData.get(j).mValue + "\r\n");
				}
			}
			fw.close();
		} catch (IOException e) {
			RetVal = false;
		}
		
		return RetVal;
	}
	
	private boolean isRegFileExist(){
        File f = new File(mDefaultPath, mRegName);  
        return f.exists();
	}
	
	public void reset(){
		File f = new File(mDefaultPath, mRegName);
		if (f.exists())
			f.delete();
	}
	
	public String getDefaultPath(){
		return mDefaultPath;
	}
	
	public String getValue(String key){
		return getValue(null,key);
	}
	
	public String getValue(String section, String key){
		String RetVal = null;
		
		if (null == key)
			return RetVal;
		if (null == section)
			section = mGernalSecName;
		
		// Parsing can produce the same section name twice, so the loop keeps searching later
		// sections of that name until one holds the key.
		for (int i=0; i<mSections.size(); i++){
			RegSection sec = mSections.get(i);
			if (sec.mName.equals(section))
				RetVal = sec.getValue(key);
			if (null != RetVal)
				break;
		}
		
		return RetVal;
	}
	
	public boolean setValue(String key, String value){
		return setValue(null,key,value);
	}
	
	/**
	 * Only the first section with a matching name is updated, and a missing section is appended
	 * with the one entry. A null key or value returns false with nothing changed, but a failed
	 * save still leaves the in-memory change in place.
	 */
	public boolean setValue(String section, String key, String value){
		boolean IsValueSet = false;
		
		if (null == key || null == value)
			return false;
		if (null == section)
			section = mGernalSecName;
		
		for (int i=0; i<mSections.size(); i++){
			RegSection sec = mSections.get(i);
			if (sec.mName.equals(section)){
				sec.setValue(key, value);
				IsValueSet = true;
				break;
			}
		}
		
		if (!IsValueSet){
			RegSection sec = new RegSection(section);
			RegData data = new RegData(key,value);
			sec.mData.add(data);
			mSections.add(sec);
		}

		return saveRegFile();
	}
	
	class RegSection{
		String mName;
		ArrayList<RegData> mData = new ArrayList<RegData>();
		
		public RegSection(){
		}
			
		public RegSection(String name){
			mName = name;
		}
		
		public String getValue(String key){
			String RetVal = null;
			for (int i=0; i<mData.size(); i++){
				if (mData.get(i).mKey.equals(key)){
					RetVal = mData.get(i).mValue;
					break;
				}
			}
			
			return RetVal;
		}
		
		/**
		 * An existing key is replaced at the same position, keeping file order; a new key is
		 * appended at the end.
		 */
		public void setValue(String key, String value){
			boolean IsValueSet = false;
			RegData data = new RegData(key, value);
			for (int i=0; i<mData.size(); i++){
				if (mData.get(i).mKey.equals(key)){
					mData.set(i, data);
					IsValueSet = true;
					break;
				}
			}
			if (!IsValueSet)
				mData.add(data);
		}
	}
	
	class RegData{
		String mKey;
		String mValue;
		
		public RegData(){
		}
		
		public RegData(String key, String value){
			mKey = key;
			mValue = value;
		}
	}
}
