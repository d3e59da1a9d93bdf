/*
 * Lets the user tick songs from the music list and add them to a named play list. onCreate
 * switches the page into edit mode with only a save button and reads the target list name from the
 * "LIST_NAME" extra. showList loads the music infos from FM, or the filtered list in search mode,
 * and posts message 1. Each checkbox change adds or removes that row index in mArrSelIndex. Save
 * turns the ticked rows into PlayData entries, adds them to the matching list and to the first
 * list, then calls FM.uploadPlayList. The page finishes when the upload reports success or an
 * error.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.PlayData;
import com.drarano.srd1.lib.protocol.drws.data.PlayList;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class SelectMusicPage extends MusicPage {
	
	/**
	 * Name of the play list that receives the songs, matched exactly against getListName() on
	 * save. It stays "" when the intent has no extras.
	 */
	String mListName= "" ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToolbarLayout.setVisibility(View.VISIBLE);
		mToolbarRs.setVisibility(View.VISIBLE);
		mToolbarEdit.setVisibility(View.GONE);
		mBtnRefresh.setVisibility(View.GONE);
		mBtnSave.setVisibility(View.VISIBLE);
		mbEditMode = true;
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){			
			mListName = bundle.getString("LIST_NAME");
		}
		mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
	}
	
	@Override
	protected void showList(boolean sort) {
		mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
		mToolbarLayout.setVisibility(View.VISIBLE);
		String filter = getFilterType();
		mParamCategory.filter = filter;		
		// mArrSelIndex holds positions into whichever list is assigned here. In search mode that
		// is the filtered list, so saved indices refer to the rows that were shown.
		mFileInfos = FM.getMusicInfos();
		if(mbSearchMode)
			mFileInfos = getFilterList();
		// The handler is created before sendMsg(1) so that the message has a handler to go to.
		if(mHandler==null){
			mHandler = new FlowPage.MyEventHandler();
		}
		sendMsg(1);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long rowid) {
		// Tapping a row does nothing but log; selection only changes through onCheckBoxChange.
		Log.i("music", "SelectMusciPage.onItemClick");
	}
	
	@Override
	public void onCheckBoxChange(int position,String sn,String song, boolean isChecked, int count){
		Log.i("tag", "onCheckBoxChange count="+count);
		resetEditBtn();
		// Boxed once so that add and remove use the same Integer value. On a List, remove(Object)
		// deletes that value, not the element at that position.
		Integer index = position;		
		// A growing selection count means the item was checked, otherwise unchecked
		if(count>mLastSelCnt){
			mArrSelIndex.add(index);
		}else{
			mArrSelIndex.remove(index);
		}
		// The save button checks this count; 0 means there is nothing to save.
		mLastSelCnt = count;
	}

	@Override
	public void onBackPressed() {
		resetEditMode();
		finish();
	}
	/**
	 * Result code 0 is RESULT_CANCELED, and it carries homepage=1 to the calling activity.
	 */
	private void putExtraHome(){
		Intent intent = new Intent();
		intent.putExtra("homepage", 1);
		this.setResult(0,intent);
		this.finish();
	}
	public void onClick(View v){
		// The home icon is handled before super.onClick, so the superclass never sees it. finish()
		// does not stop this method, so the reconnect flag is still set after it.
		if(v.getId()==R.id.imgHome){
			putExtraHome();
			FM.setDoNotReConnect(true);
			return ;
		}
		super.onClick(v);
		if(v.getId()==mBtnSave.getId()){
			if(mLastSelCnt>0){
				List<PlayList> plist = FM.getPlayList();
				PlayList playList = null;					
				// The first list whose name matches wins. If none matches, nothing is saved, no
				// progress is shown and the page stays open.
				for(PlayList list:plist){
					if(list.getListName().equals(mListName)){
						playList = list;
						break;
					}
				}
				if(playList!=null){
					
					mProgHandler.sendEmptyMessage(ID_PROGRESS_SAVE);
					// The first play list holds the most recently added songs
					PlayList lastAdd = plist.get(0);
					// Cleared first, unless it is the target list itself, so after a save this
					// list holds only the songs from this selection.
					if(lastAdd!=playList)
						lastAdd.clearData();
					lastAdd.setListName("Last added");				
					for(Integer index:mArrSelIndex){
						// Rows whose info is null are skipped.
						DrwsFileInfo dfi = mFileInfos.get(index);
						if(dfi!=null){						
							String path = dfi.getPath();
							String song = dfi.getName();							
							PlayData pd = new PlayData();
							try {
								// If decoding fails, the encoded path is kept and still stored.
								path = URLDecoder.decode(path,"utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							pd.setPath(CommonFun.getFilePath(path));
							pd.setPlayCnt(1);
							pd.setRate(0);
							pd.setSong(song);
							pd.setVolid(dfi.getVolid());
							// The file date is in seconds and is turned into milliseconds, e.g. 60
							// becomes 60000. The "hh" and "aa" pattern gives a 12-hour time with
							// an am/pm marker.
							String dateStr = DateFormat.format("yyyy-MM-dd hh:mm:ssaa", new Long(dfi.getDate()).longValue()*1000).toString();
							pd.setDate(dateStr);			
							pd.setSize(CommonFun.getFileSize(dfi.getSize()));
							// The same PlayData instance goes into the target list and, when it
							// is a different list, the first list.
							playList.addData(pd);
							if(lastAdd!=playList)
								lastAdd.addData(pd);
						}
					}
					
					// Progress reports are ignored. Both error and completion close the progress
					// dialog and finish the page on the UI thread; only completion shows the saved
					// toast.
					IDrwsListener listener = new IDrwsListener(){

						@Override
						public void progress(int arg0, int arg1) {
							
						}

						@Override
						public void error(int arg0, String arg1) {
							runOnUiThread(new Runnable(){
								public void run(){
									Log.i("tag", "Save play list error");									
									mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
									finish();
								}
							});								
						}

						@Override
						public void taskCompleted(long arg0, String arg1,
								String arg2) {
							runOnUiThread(new Runnable(){
								public void run(){
									mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
									Toast.makeText(mContext, getResources().getString(R.string.savePlayList), Toast.LENGTH_SHORT).show();
									finish();
								}
							});								
						}
						
					};
					FM.uploadPlayList(listener);
				}
			}			
		}
	}
	/**
	 * These overrides tell MusicPage which controls to show: only the save button is on, while
	 * paging offset, music panel, edit image, play and sort are off.
	 */
	@Override
	protected boolean pageOffSetEnable() {
		return false;
	}
	@Override
	protected boolean showMusicPanel() {
		return false;
	}
	@Override
	protected boolean showImgEdit() {
		return false;
	}
	@Override
	protected boolean showBtnPlay() {
		return false;
	}
	@Override
	protected boolean showBtnSave() {
		return true;
	}
	@Override
	protected boolean showBtnSort() {
		return false;
	}	
}
