/*
 * Lists the playlists held in FM.getPlayList() and lets the user open, create, rename or delete
 * them. A tap on a row passes that list's name to PlayListContentPage (request 7). If any result
 * comes back with homepage 1, this page finishes with the same extra. Create, rename and delete
 * change FM's list in memory, send it with FM.uploadPlayList, and then call sendMsg(6), the same
 * call onCreate ends with. Names are checked by isListNameAllowed against mArrPlayList before any
 * change.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.PlayList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PlayListPage extends FlowPage {
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service references are taken from FM before anything on this page uses them.
		mMusicServiceCtrl = FM.getMusicServiceCtrl();
		mMusicService = FM.getMusicService();
		
		// This page has no search, so the search box and its icon are hidden.
		mAutoComplete.setVisibility(View.GONE);
		mImgSearch.setVisibility(View.GONE);
		
		mIsRoot = false;
		initLang();
		mTitle.setText(getResources().getString(R.string.music) );
		
		sendMsg(6);
	
	}
	
	@Override
	protected boolean showBtnSort() {
		return false;
	}
	
	/**
	 * Appends to FM's own list in place, with no upload. It returns false only when FM holds no
	 * list.
	 */
	public boolean makePlayList( PlayList playList ) {
		List<PlayList> arrPlayList = FM.getPlayList();
		if ( arrPlayList != null ) {
			arrPlayList.add(playList);
			return true;
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive comparison against mArrPlayList rather than FM's list.
	 */
	boolean checkDataExist( String keyName ) {
		
		for ( PlayList pl : mArrPlayList ) {
			if ( pl.getListName().equals(keyName) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Whether a playlist may take the name. Names are checked in this order: special characters,
	 * then empty, then taken by another list (keepName, the list's own name, may stay). A refused
	 * name other than an empty one shows why; the dialog stays open.
	 */
	boolean isListNameAllowed( String keyName, String keepName ) {
		if (isSpecialChar(keyName)) {
			ErrMsgCtrl.getInstance(mThis).outputMsg(PlayListPage.this, 0, getResources().getString(R.string.error), getResources().getString(R.string.specialChar), true, true, null);
			return false;
		}
		if (keyName.equals("")) {
			return false;
		}
		// keepName is null for a new list, so any existing name is refused. On rename the list's
		// own name passes: renaming "Rock" to "Rock" is allowed.
		if ( !keyName.equals(keepName) && checkDataExist(keyName) ) {
			ErrMsgCtrl.getInstance(mThis).outputMsg(PlayListPage.this, 0, getResources().getString(R.string.error), mContext.getResources().getString(R.string.fileExist), true, true, null);
			return false;
		}
		return true;
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
		initLang();
		
		// With 3 lists, positions 0 to 2 open a list and position 3 opens the new-playlist dialog.
		// With no lists, any position opens that dialog. In edit mode, positions 0 and cnt do
		// nothing.
		int cnt = mArrPlayList.size();
		
		if(position == 0 && mbEditMode ){
			return;
		}
		
		if ( position != cnt  && cnt != 0 ) {
			Intent i = new Intent(this, PlayListContentPage.class);
			List<PlayList> listPlayList = FM.getPlayList();
			
			// FM stores position-1, while the name below is read at position itself.
			FM.setSelPositionPlayList(position-1);
			
			i.putExtra("LIST_NAME", listPlayList.get(position).getListName());
			startActivityForResult(i, 7);
		}
		else {
		 
			if ( position == cnt && mbEditMode ) {
				return;
			}
			
			View dlgView = showDlg(getResources().getString(R.string.newplaylist), "", R.layout.edit_dlg, false, false);
			
			final EditText editName = (EditText) dlgView.findViewById(R.id.editName);
			Button btnOK = (Button) dlgView.findViewById(R.id.btnOK);
			Button btnCancel = (Button) dlgView.findViewById(R.id.btnCancel); 
			
			btnOK.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String keyName = editName.getText().toString();
					
					// A refused name returns before the dialog closes, so the user can edit it.
					if (!isListNameAllowed(keyName, null)) {
						return;
					}
					
					closeSWKeybord(editName);
					closeDlg();
					
					mProgHandler.sendEmptyMessage(ID_PROGRESS_SAVE);  
					PlayList playList = new PlayList();
					playList.setListName(keyName);
					
					Date now = new Date();
					// hh is the 12-hour hour, so 15:05:09 is written as 03:05:09.
					SimpleDateFormat myFmt2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
					String dateStr = myFmt2.format(now); 
					playList.setDate(dateStr);
					playList.setVer("1");
					// The new list is added to FM's list in memory first. The upload then sends
					// it, with version "1".
					makePlayList(playList);
					
					FM.setSelPositionPlayList( -1 );
					
					FM.uploadPlayList(new IDrwsListener() {
						
						@Override
						public void taskCompleted(long id, String xml, String action) {
							mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
							sendMsg(6);
						}
						
						@Override
						public void progress(int cur, int all) {
						}
						
						@Override
						public void error(int id, String msg) {
							mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
							sendMsg(6);
						}
					});
					
					
				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					closeSWKeybord(editName);
					closeDlg();
				}
			});
		}
		
	}
	
	 
	@Override
    public void onClick(View v) {
    	if ( v.getId() == R.id.imgHome ) {
    		putExtraHome();
    		FM.setDoNotReConnect(true);
    		return;
    	}
    	super.onClick(v);
    }	

	@Override
	protected String getFilterType() {
    	return "document";
    }
	
	/**
	 * Finishes with RESULT_CANCELED and homepage 1. PlayListContentPage sends the same pair, so a
	 * home request travels down the stack of pages.
	 */
	private void putExtraHome() {
		Bundle param = new Bundle();
        param.putInt("homepage", 1);
        
        Intent i = new Intent();
        i.putExtras(param);
        
        setResult(RESULT_CANCELED, i);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FM.setDoNotReConnect(true);
		// Any request code counts here. A result without extras is logged and then passed on to
		// the base class.
		if ( data != null ) {
			try {
	            Bundle bundle = data.getExtras();
	            int page = bundle.getInt("homepage");
	             
	            if ( page == 1 ) {
	            	putExtraHome();
	            }
	        }catch ( Exception ex ) {
	        	Log.i("music", ex.getMessage());
	        }
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override
	public void onBackPressed() {
		// The path stack is cleared before the base class handles back.
		mPathArray.clear();
		super.onBackPressed();
	}
	
	@Override
	protected boolean showRename() {
		return true;
	}

	@Override
	void doDelete() {
		initLang();
		View dlgView = showDlg("Warning", getResources().getString(R.string.DoDeleteFile), R.layout.edit_dlg, true, false);
		EditText editFileName = (EditText) dlgView.findViewById(R.id.editName);
		editFileName.setVisibility(View.GONE);
		
		Button btnOK = (Button) dlgView.findViewById(R.id.btnOK); 
		Button btnCancel = (Button) dlgView.findViewById(R.id.btnCancel);
		
        btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				closeDlg();
				
				mProgHandler.sendEmptyMessage(ID_PROGRESS_DELETE);
				new Thread(new Runnable() {
					public void run() {
			    		List<PlayList> playlist = FM.getPlayList();
			    		List<PlayList> tmp = new ArrayList<PlayList>();
			    		
						for (int i:mArrSelIndex) {
							tmp.add(playlist.get(i));
						}
						
						FM.removePlayList(tmp);
						
						if (mMusicService!=null) {
				        	mMusicService.stopPlay();
						}
						
						runOnUiThread(new Runnable() {
							public void run() {
								sendMsg(6);
								
								resetSelCnt();
								
								mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
								setModeChange();
								resetEditMode();
							}
						});
					}
				}).start();
				
			}
		});
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeDlg();
			}
		});
	}

	@Override
	void doRename(final int nPos) {
		final List<PlayList> playlist = FM.getPlayList();
		final PlayList listObj = playlist.get(nPos);
		mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
		if ( listObj != null ) {
			initLang();
			View dlgView = showDlg(getResources().getString(R.string.rename), "", R.layout.edit_dlg, false, false);
			final EditText editFileName = (EditText) dlgView.findViewById(R.id.editName);
			Button btnOK = (Button) dlgView.findViewById(R.id.btnOK); 
			Button btnCancel = (Button) dlgView.findViewById(R.id.btnCancel);
			editFileName.setText(listObj.getListName());
			editFileName.selectAll();
			
	        btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String keyName = editFileName.getText().toString();
					if (!isListNameAllowed(keyName, listObj.getListName())) {
						return;
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							List<PlayList> currentList = FM.getPlayList();
							List<PlayList> tmp = new ArrayList<PlayList>();
				    		
							for (int i:mArrSelIndex) {
								tmp.add(currentList.get(i));
							}
							
							FM.removePlayList(tmp);
							
							if (mMusicService!=null) {
					        	mMusicService.stopPlay();
							}
							listObj.setListName(editFileName.getText().toString());
							// removePlayList took listObj out of this same list (FM's): put it back
							playlist.add(nPos, listObj);
							FM.setPlayList(playlist);
							// -1: removePlayList deleted the old name's file, and the list opened last may be another
							FM.setSelPositionPlayList( -1 );
							
							// preparePlayList reloads from the device once the upload is done: run at
							// once, it read the device before the renamed list was there, and the
							// upload then wrote the reloaded lists, without it
							final CountDownLatch uploaded = new CountDownLatch(1);
							FM.uploadPlayList(new IDrwsListener() {
								
								@Override
								public void taskCompleted(long id, String xml, String action) {
									uploaded.countDown();
								}
								
								@Override
								public void progress(int cur, int all) {
									
								}
								
								@Override
								public void error(int id, String msg) {
									uploaded.countDown();
								}
							});
							try {
								uploaded.await(30, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
							}
							
							FM.preparePlayList();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeDlg();
									sendMsg(6);
									closeSWKeybord(editFileName);
									
									resetSelCnt();
									setModeChange();
									mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
								}
							});
						}
					}).start();
				}
			});
	        
	        btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					closeDlg();
					closeSWKeybord(editFileName);
				}
			});
			
		}
	}
	
	@Override
	void doRefresh() {
		// Unlike the rename path, sendMsg(6) is called from the worker thread, straight after
		// preparePlayList returns.
		mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
		
		resetEditMode();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				FM.preparePlayList();
				sendMsg(6);
			}
		}).start();
	}
}
