package com.drarano.framework.misc.comm;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class RegFile {
	
	private String mRegFilePath;
	private String mDefaultPath;
	private final String mRegName = "app.reg";
	private final String mGernalSecName = "General";
	
	
	private ArrayList<RegSection> mSections;
	
	public RegFile(Context context){
		mSections = new ArrayList<RegSection>();
		mDefaultPath = context.getFilesDir().getPath();
		
		mRegFilePath = mDefaultPath + File.separator + mRegName;
		
		if(isRegFileExist()){
			parseRegFile();
		}
		
	}
	
	
	private void parseRegFile(){
		try {
			FileReader fr = new FileReader(mRegFilePath);
			BufferedReader br = new BufferedReader(fr);
			String line = null;
			RegSection lastSection = null;
			
			while ((line = br.readLine()) != null) {
				line = line.trim();
			    
				if(line.startsWith("[")){
					lastSection = new RegSection();
					lastSection.mName = line.substring(1, line.length() - 1);
					mSections.add(lastSection);
				}else{
					if(lastSection != null){
						String[] a = line.split("=", -1);
						if(a.length == 2){
							RegData regData = new RegData(a[0], a[1]);
							lastSection.mData.add(regData);
						}
					}
				}
			}
			br.close();
			fr.close();
		} catch (IOException e) {
		}
	}


	private boolean saveRegFile(){
		try {
			File regFile = new File(mDefaultPath, mRegName);
			if(regFile.exists()){
				regFile.delete();
			}
			if(!regFile.createNewFile()){
				return false;
			}
			
			FileWriter fw = new FileWriter(mRegFilePath);
			
			for(int i = 0; i < mSections.size(); i++){
				RegSection section = mSections.get(i);
				fw.write("[" + section.mName + "]" + "\r\n");
				for(int j = 0; j < section.mData.size(); j++){
					fw.write(section.mData.get(j).mKey + "=" + section.mData.get(j).mValue + "\r\n");
				}
			}
			
			fw.close();
			
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	
	private boolean isRegFileExist(){
		File regFile = new File(mDefaultPath, mRegName);
		return regFile.exists();
	}
	
	
	public void reset(){
		File regFile = new File(mDefaultPath, mRegName);
		if(regFile.exists()){
			regFile.delete();
		}
	}
	
	
	public String getDefaultPath(){
		return mDefaultPath;
	}
	
	
	public String getValue(String key){
		return getValue(null, key);
	}
	
	
	public String getValue(String section, String key){
		String value = null;
		
		if(key == null){
			return value;
		}
		
		if(section == null){
			section = mGernalSecName;
		}
		
		for(int i = 0; i < mSections.size(); i++){
			RegSection sec = mSections.get(i);
			if(sec.mName.equals(section)){
				value = sec.getValue(key);
			}
			
			if(value != null){
				break;
			}
		}
		
		return value;
	}
	
	
	public boolean setValue(String key, String value){
		return setValue(null, key, value);
	}
	
	
	public boolean setValue(String section, String key, String value){
		
		if(key == null || value == null){
			return false;
		}
		
		if(section == null){
			section = mGernalSecName;
		}
		
		boolean found = false;
		
		for(int i = 0; i < mSections.size(); i++){
			RegSection sec = mSections.get(i);
			if(sec.mName.equals(section)){
				sec.setValue(key, value);
				found = true;
				break;
			}
		}
		
		if(!found){
			RegSection sec = new RegSection(section);
			RegData data = new RegData(key, value);
			sec.mData.add(data);
			mSections.add(sec);
		}
		
		return saveRegFile();
	}
	
	
	class RegSection{
		
		String mName;
		ArrayList<RegData> mData;
		
		
		public RegSection(){
			mData = new ArrayList<RegData>();
		}
		
		
		public RegSection(String section){
			mData = new ArrayList<RegData>();
			mName = section;
		}
		
		
		public String getValue(String key){
			for(int i = 0; i < mData.size(); i++){
				if(mData.get(i).mKey.equals(key)){
					return mData.get(i).mValue;
				}
			}
			return null;
		}
		
		
		public void setValue(String key, String value){
			RegData data = new RegData(key, value);
			boolean found = false;
			for(int i = 0; i < mData.size(); i++){
				if(mData.get(i).mKey.equals(key)){
					mData.set(i, data);
					found = true;
					break;
				}
			}
			
			if(!found){
				mData.add(data);
			}
		}
		
	}
	
	
	class RegData{
		
		public RegData(){
		}
		
		
		public RegData(String key, String value){
			mKey = key;
			mValue = value;
		}
		
		
		String mKey;
		String mValue;
	}

}
