/*
 * Shows the songs of one playlist, picked by the name in the LIST_NAME extra, and keeps the music
 * service's playlist queue in the same order as the rows. listPlayListContent finds the matching
 * PlayList in FM.getPlayList() and converts its entries to DrwsFileInfo with URL-encoded paths;
 * onCreate and the showList worker then refill the queue from that list under a lock on this page.
 * The row after the last song opens SelectMusicPage with request 11, and onActivityResult reloads
 * the list and queue when it returns. doDelete maps the selected rows to playlist and queue
 * entries by index, removes them, uploads the playlists and reloads.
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
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.PlayData;
import com.drarano.srd1.lib.protocol.drws.data.PlayList;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PlayListContentPage extends MusicPage {
	/**
	 * Set by listPlayListContent when the matched playlist is named "Last added", and reported
	 * through isLastPlayContent.
	 */
	private boolean mIsLastPlayContent = false;
	/**
	 * Playlist matched on the last load, from which doDelete removes entries; it keeps its old
	 * value when no name matches.
	 */
	PlayList mCurrentPlayList = null;
	/**
	 * Exact name looked up in FM.getPlayList(); it stays "" when the intent has no extras.
	 */
	String mListName = "";
	 
	String tag = "playlist";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FM.setDoNotReConnect(true);
		
		// Request 11 is the SelectMusicPage launch from onItemClick. If that page asked for home
		// (homepage 1), this page also finishes with homepage 1, so each page below does the same.
		// A missing bundle only skips this step, and the reload below still runs.
		if (requestCode == 11 && data!=null) {
		    try {
	            Bundle bundle = data.getExtras(); 
	            int page = bundle.getInt("homepage");
	             if (page == 1) {
	                 Intent i = new Intent();
	                 i.putExtra("homepage", 1);
	                 setResult(RESULT_CANCELED, i);
                     finish();
                 }
	            } catch (Exception e) {
	                
	            }
		}
		
		// The picker may have added songs, so the list is rebuilt and the queue refilled before
		// setRandomList, which then works from the new queue.
		mLastSelCnt = 0;    
                mTxtStatus.setVisibility(View.VISIBLE);
                mTxtStatus.setText(mListName);
            
    
            if (mMusicService != null) {
                    mMusicService.regDelegate(getApplicationContext(), this);
            }
    
            if (mFileInfos == null) {
                    mFileInfos = new ArrayList<DrwsFileInfo>();
            }
            mFileInfos = listPlayListContent();
            
            if (mMusicService!=null) {
                List<DrwsFileInfo> musicQueue = mMusicService.getPlayListMusicQueue();
                musicQueue.clear();
                for ( DrwsFileInfo file : mFileInfos) {
                    musicQueue.add(file);
                }
                setRandomList();
            }
            
    
            // The thread only posts back, so showList runs on the UI thread after this callback
            // ends; showList starts its own worker.
            new Thread(new Runnable() {
                    @Override
                    public void run() {
                            runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                            showList(false);
                                    }
                            });
                    }
            }).start();
	}

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTxtStatus.setVisibility(View.VISIBLE);
		Intent obj = getIntent();
		Bundle bundle = obj.getExtras();
		mLastSelCnt = 0;
		if (bundle != null) {
			mListName = bundle.getString("LIST_NAME");
		}
                // "Last added" is shown as the localized R.string.lastAdd string; any other name
                // is shown as it is.
                if ( mListName.equals("Last added") ) {
                    mTxtStatus.setText(getResources().getString(R.string.lastAdd));
                }
                else {
                    mTxtStatus.setText(mListName);
                }
		        
		if (mFileInfos == null) {
			mFileInfos = new ArrayList<DrwsFileInfo>();
		}
		
		// Loads the playlist before the queue is filled, so the queue matches the list on screen.
		// showList's worker, started from super.onCreate, rebuilds the same list and queue:
		// one at a time, or the iteration of one meets the other's rebuild
		synchronized (this) {
		mFileInfos = listPlayListContent();
		
		if (mMusicService!=null) {
			List<DrwsFileInfo> musicQueue = mMusicService.getPlayListMusicQueue();
			musicQueue.clear();
		    for ( DrwsFileInfo file : mFileInfos) {
		    	musicQueue.add(file);
		    }
		}
		}
		
		FM.setDoNotReConnect(true);
	}
	
	/**
	 * Builds a new list for mFileInfos and returns it, so the list an adapter holds is not changed
	 * off the UI thread. If an entry throws, the entries already converted are kept and the rest
	 * are skipped.
	 */
	List<DrwsFileInfo> conveterPlayListToFile( List<PlayData> arrPlayData ) {
		try {
			mFileInfos = new ArrayList<DrwsFileInfo>();
			for (PlayData data : arrPlayData) {
				DrwsFileInfo file = new DrwsFileInfo();
				// Folder and song name are joined with "/" before encoding.
				String path = data.getPath()+"/"+data.getSong();
				String name = data.getSong();
				String volid = data.getVolid();
				String size = data.getSize();
				// paths that already contain '%' are treated as encoded
				if (path.contains("%")) {
					
				}
				else{
					// URLEncoder also encodes '/' and turns spaces into '+', which is replaced by
					// %20: "Music/My Song.mp3" becomes "Music%2FMy%20Song.mp3". A literal '+' is
					// encoded as %2B, so the replace leaves it alone.
					path = URLEncoder.encode(path, "utf-8").replace("+", "%20");
				}
				file.setPath(path);
				file.setName(name);
				file.setVolid(volid);
				file.setSize(size);
				file.setDate(data.getDate());
				mFileInfos.add(file);
			}
		}
		catch(Exception ex) {
        	
        }
		return mFileInfos;
	}
	
	
	/**
	 * Takes the first playlist whose name equals mListName exactly, case included. If none
	 * matches, mFileInfos and mCurrentPlayList keep what they held before, so the result is the
	 * previous list.
	 */
	List<DrwsFileInfo> listPlayListContent() {
		
		List<PlayList> listPlayList = FM.getPlayList();
		for (PlayList playList : listPlayList) {
			if (playList.getListName().equals(mListName)) {
				mIsLastPlayContent = false;
				if ( mListName.equals("Last added") ) {
					mIsLastPlayContent = true;
				}
				mCurrentPlayList = playList;
				mFileInfos = conveterPlayListToFile(mCurrentPlayList.getPlayDataList());
				break;
			}
		}
		
		return mFileInfos;
	}
	  

	 
	@Override
	protected void showList(boolean sort) {
		// The sort argument is not used. The worker reloads the list and refills the queue under
		// the lock. In search mode, the rows are then filtered again from the fresh list.
		// sendMsg(7) is posted to the UI thread after the lock is released.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (PlayListContentPage.this) { // one at a time with onCreate's load
				mFileInfos = listPlayListContent();
				if (mFileInfos != null) {
					if(FlowPage.mMusicService!=null) {
					    List<DrwsFileInfo> musicQueue = FlowPage.mMusicService.getPlayListMusicQueue();
					    musicQueue.clear();
					    for ( DrwsFileInfo file : mFileInfos) {
					        musicQueue.add(file);
					    }
					}
					if ( mbSearchMode ) {
						// the snapshot is taken again from the list just loaded
						mFileInfosKeepForSearch.clear();
						mFileInfos = getFilterList();
					}
				}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendMsg(7);
					}
				});
				 
			}
		}).start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows 0 to size-1 are songs and go to the base class. Position size is the add row, and a
		// null list also takes this path.
		if ( mFileInfos == null  || position == mFileInfos.size()) {
			 
		}
		else {
			super.onItemClick(parent, view, position, id);
			return;
		}
		
		// In edit mode the add row does nothing.
		if (position == mFileInfos.size() && mbEditMode) { 
			return;
		}
		
		// Any progress dialog is closed and dropped before the picker opens.
		if ( mProgDlg != null ) {
			if (mProgDlg.isShowing()) {
				mProgDlg.dismiss();
			}
			mProgDlg = null;
		}
        
		Intent i = new Intent(this, SelectMusicPage.class);
		i.putExtra("LIST_NAME", mListName);
		startActivityForResult(i, 11); 
	}

	@Override
	protected boolean showBtnPlay() {
		return false;
	}

	@Override
	protected boolean showBtnSort() {
		return false;
	}

	@Override
	protected boolean showRename() {
		return false;
	}
	
	@Override
	protected boolean showMusicPanel() {
		// The music panel is hidden while rows are being edited.
		if ( mbEditMode ) {
			return false;
		} 
		else {
			return true;
		}
	}

    @Override
    void doDelete() {
		initLang();
		// The confirm dialog reuses edit_dlg with its name field hidden.
		View dlgView = showDlg("Warning", getResources().getString(R.string.removeFileFromPlayList), R.layout.edit_dlg, false, false);
		EditText editFileName = (EditText) dlgView.findViewById(R.id.editName);
		editFileName.setVisibility(View.GONE);
		
		Button btnOK = (Button) dlgView.findViewById(R.id.btnOK); 
		Button btnCancel = (Button) dlgView.findViewById(R.id.btnCancel);
		
        btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				closeDlg();
				new Thread(new Runnable() {
					public void run() {
						try {
							// ID_PROGRESS_DELETE shows progress. ID_PROGRESS_CLOSE on error or exception
							// hides it again.
							mProgHandler.sendEmptyMessage(ID_PROGRESS_DELETE);
							List<PlayData> arrPlayData = mCurrentPlayList.getPlayDataList();
							List<PlayData> arrTmp = new ArrayList<PlayData>();
							List<DrwsFileInfo> playQueue = FlowPage.mMusicService.getPlayListMusicQueue();
							List<DrwsFileInfo> playRandomTmpQueue = FlowPage.mMusicService.getRandomTmpQueue();
							List<DrwsFileInfo> playQueueTmp = new ArrayList<DrwsFileInfo>();
							
							// mArrSelIndex indexes the rows shown; in search mode they are mapped
							// to the whole list, which the search snapshot holds. The index then
							// serves both the playlist data and the queue. This relies on both
							// being in the same order, which is how the queue was filled.
							for (int sel : mArrSelIndex) {
								int i = mbSearchMode ? mFileInfosKeepForSearch.indexOf(mFileInfos.get(sel)) : sel;
								arrTmp.add(arrPlayData.get(i));
								playQueueTmp.add(playQueue.get(i));
							}
							
							// Entries are collected before any is removed, so removing one does
							// not shift the indexes of the later selections.
							for (PlayData d : arrTmp ) {
								mCurrentPlayList.delData(d);
							}
							
							// The queue and the random temp queue are searched by object, so the
							// order of the random queue does not matter here.
							for (DrwsFileInfo f : playQueueTmp ) {
								playQueue.remove(f);
								playRandomTmpQueue.remove(f);
							}
							
							// On completion the UI thread leaves edit mode, schedules showList,
							// hides the edit toolbar and clears the selection count; an upload
							// error only closes the progress.
							FM.uploadPlayList(new IDrwsListener() {
								
								@Override
								public void taskCompleted(long id, String xml, String action) {
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mbEditMode = false;
											mPlayListContentAdapter.setEditMode( mbEditMode );
											
											new Thread(new Runnable() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															showList(false);
														}
													});
												}
											}).start();
											
											mToolbarEdit.setVisibility(View.GONE);
											resetSelCnt();
										}
									});
								}
								
								@Override
								public void progress(int cur, int all) {
								}
								
								@Override
								public void error(int id, String msg) {
									mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
									Log.i("music", "uploadPlayList error="+msg);
								}
							});
						} catch (Exception e) { 
							mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
							Log.i("music", "Exception uploadPlayList");
						}
					}
				}).start();
			}
		});
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				closeDlg();
			}
		});
	}
    
    @Override
    public void onCheckBoxChange(int cnt, String folderName, String path,
            boolean mCheck, int selCnt) {
    	super.onCheckBoxChange(cnt, folderName, path, mCheck, selCnt);
    	
    	// Runs after the base class has updated the selection, so the add button stays hidden
    	// whatever the base class set.
    	mBtnAdd.setVisibility(View.GONE);
    }
    
    @Override
    public void onBackPressed() {
        // Unless the page is in back mode, leaving it resets its state and stops playback.
        if (!mIsBackMode) {
            mOnPauseEvent = true;
            resetAll();
            if ( mMusicService!=null ) {
                mMusicService.stopPlay();
            }
        }
        super.onBackPressed();
    }
    
    @Override
    protected boolean isLastPlayContent() {
    	return mIsLastPlayContent;
    }
    
    @Override
    public void onClick(View v) {
        // The home icon finishes with RESULT_CANCELED and homepage 1. PlayListPage's
        // onActivityResult reads that extra and finishes in turn.
        if (v.getId() == R.id.imgHome) {
          Bundle param = new Bundle();
          param.putInt("homepage", 1);
          Intent i = new Intent();
          i.putExtras(param);
          setResult(RESULT_CANCELED, i);
          FM.setDoNotReConnect(true);
          finish();
        	return;
        }
        
        
        super.onClick(v);
    }

    @Override
    void doRefresh() {
        // ID_PROGRESS_LOAD shows progress while the playlists are fetched again.
        mProgHandler.sendEmptyMessage(ID_PROGRESS_LOAD);
        
        // Edit mode is left before the playlists are fetched again on a worker, and showList then
        // runs on the UI thread.
        resetEditMode();
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                FM.preparePlayList();
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        showList(false);
                    }
                });
            }
        }).start();
    }
}
