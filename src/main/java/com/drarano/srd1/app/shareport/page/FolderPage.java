/*
 * Browses folders on remote storage and runs folder operations on them. doCreateFolder reads a
 * name from a dialog; on a worker thread it URL-encodes the name and asks the Drws connection to
 * add that directory under the current path. Move and copy first use prePareData to copy the
 * current path, volume, selection and file list into static fields, then start MovePage or
 * CopyPage; upload starts UploadPage. onActivityResult reloads the list and leaves edit mode when
 * those pages return, or finishes this page when the result asks to go home.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.DefaultAdapter;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.param.ParamForAddDir;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class FolderPage extends FlowPage {	

	/**
	 * These fields are static, so they belong to the class rather than to one page and stay set
	 * after this page starts another activity.
	 */
	static Integer nSelCnt = 0;
	
	static String srcPath = null;
	static List<DrwsFileInfo> srcInfos = null;
	static List<Integer> srcArrSelIndex = null;
	static List<DrwsFileInfo> srcFileInfos = null;
	static String srcVolumId = null;
	static String srcFolder = null;
	
	List<DrwsFileInfo> mArrInfo;
	DefaultAdapter mAdapter;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell which page
	 * returned.
	 */
	final private int ID_UPLOAD_PAGE = 100;
	final private int ID_MOVE_PAGE = 101;
	final private int ID_COPY_PAGE = 102;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	protected ListAdapter getFirstAdapter() {
		return mRootAdapter;
	}
	
	@Override
	protected void init() {		
		
		super.init();
		
		initLang();
		
		mTitle.setText(getResources().getString(R.string.folder));		
		
	}	
	
	@Override
	void doCreateFolder() {
		
		initLang();		
		
		View v = this.showDlg(getResources().getString(R.string.new_folder),"",R.layout.edit_dlg,false,false);
				
		final EditText editFolderName = (EditText)v.findViewById(R.id.editName);
		
		Button btnCreate = (Button)v.findViewById(R.id.btnOK);
		Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
		
		btnCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
				// The add-directory request runs off the UI thread, and the view changes below are
				// posted with runOnUiThread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
							
						String name = editFolderName.getText().toString();
						// An empty name ends the thread with the dialog still open.
						if(name.equals("")) {			
							return;
						}
						
						// A name that isSpecialChar rejects shows an error and also leaves the
						// dialog open.
						if(isSpecialChar(name)) {
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initLang();
									ErrMsgCtrl.getInstance(mThis).outputMsg(FolderPage.this, 0, getResources().getString(R.string.error), getResources().getString(R.string.specialChar), true, true, null);
								}
							});
							
							return;
						}
						
						
						ParamForAddDir param = new ParamForAddDir();
						String dirName = "";
						try {
							// URLEncoder uses form encoding, where a space becomes '+'. For
							// example, "My Docs" encodes to "My+Docs", and the replace turns it
							// into "My%20Docs".
							dirName = URLEncoder.encode(name,"UTF-8");
							dirName = dirName.replace("+","%20");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						// The new directory goes inside the path currently listed, on the current
						// volume.
						param.volid = getCurrentVolumId();
						param.path = mParam.path;
						param.dirName = dirName;
						
						try {
							FM.getDrws().addDir(param,new IDrwsListener() {
								
								@Override
								public void progress(int id, int progs) {
									Log.i("tag","addDir.id="+id+",progs="+progs);
								}

								@Override
								public void error(int id, String info) {
									// On a reported error the progress display is closed and an
									// alert for the error id is shown; taskCompleted only logs.
									mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
									alertMsgOnClickOK(FolderPage.this,id);
								}

								@Override
								public void taskCompleted(long id, String folderFromName, String folderToName) {
									Log.i("tag","addDir taskCompleted:id="+id+",remotePath="+folderFromName+",localPath="+folderToName);
								}							
							});							
						} catch (Exception e1) {	
							
							// A thrown exception shows a generic error, but the thread still goes
							// on to close the dialog and reload the list.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
									ErrMsgCtrl.getInstance(mThis).outputMsg(FolderPage.this, 0, getResources().getString(R.string.error), "Exception addDir", true, true, null);						
								}
							});
							
						}				
						
						sendMsg(4);
						closeSWKeybord(editFolderName);
						closeDlg();
						
						
						// Back on the UI thread: edit mode is cleared, the list is reloaded, the
						// result toolbar is hidden and the selection count is reset.
						runOnUiThread(new Runnable() {						
							@Override
							public void run() {					
								
								
								mLastSelCnt = 0;
								mbEditMode = false;
								mDefaultAdapter.setEditMode(mbEditMode);									
								showList(false);
								mToolbarRs.setVisibility(View.GONE);	
								
								resetSelCnt();
								
							}
						});							
						
					}
				}).start();			
				
			}
		});
		
		
		// Cancel closes the dialog and resets edit state without reloading the list.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				closeSWKeybord(editFolderName);
				closeDlg();
				
				mLastSelCnt = 0;
				mbEditMode = false;
				mDefaultAdapter.setEditMode(mbEditMode);					
				mToolbarRs.setVisibility(View.GONE);
				
				resetSelCnt();
				
			}
		});		
		
	}
		
	@Override
	void doUpload() {		
		super.doUpload();
		// The current remote directory is recorded before the upload page starts; its result is
		// handled under ID_UPLOAD_PAGE.
		FM.setCurrentRemoteDir(mParam.path);
		Intent it = new Intent(this,UploadPage.class);		
		startActivityForResult(it,ID_UPLOAD_PAGE);
	}	
	
	/**
	 * srcInfos and srcFileInfos refer to the same list object as mFileInfos, and srcArrSelIndex to
	 * the same object as mArrSelIndex, so later changes to those lists are seen through the static
	 * fields.
	 */
	private void prePareData() {
		FM.setCurrentRemoteDir(mParam.path);
		srcPath = mParam.path;
		srcInfos = mFileInfos;
		srcArrSelIndex = mArrSelIndex;
		srcFileInfos = mFileInfos;		
		srcVolumId = getCurrentVolumId();
		srcFolder = CommonFun.getNormalString(mLastFolder);	
		nSelCnt = mLastSelCnt;
		mbEditMode = false;		
	}
		
	@Override
	void doMove() {
			
		prePareData();
		Intent it = new Intent(this,MovePage.class);		
		startActivityForResult(it,ID_MOVE_PAGE);
		
	}
	
	@Override
	void doCopy() {
		
		prePareData();
		Intent it = new Intent(this,CopyPage.class);		
		startActivityForResult(it,ID_COPY_PAGE);
		
	}
	
	
	@Override
	void doPaste() {
	}	
	
	@Override
	protected boolean pageOffSetEnable() {
		return false;
	}
	
	@Override
	protected String getFilterType() {
		return "folder";
	}
	
	// Folder entries are the ones that can be renamed and moved: the edit toolbar shows both.
	@Override
	protected boolean showRename() {
		return true;
	}
	
	@Override
	protected boolean showBtnMove() {
		return true;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		
		super.onActivityResult(requestCode, resultCode, data);
		if(data != null) {
			try {
				Bundle bundle = data.getExtras();		
				// Bundle.getInt returns 0 for a missing key, so only an explicit 1 triggers either
				// branch. The homepage case passes 1 up through setResult and finishes before the
				// slider check runs.
				int pageId = bundle.getInt("homepage");
				if(pageId == 1) {
					Intent it = new Intent();
					it.putExtra("homepage",1);
					setResult(0,it);
					FM.setDoNotReConnect(true);
					this.finish();
					return;
				}	
								
				int reload = bundle.getInt("slider_del");
				// from slider del


				if(reload == 1)
					showList(false);

			}catch(Exception e){
				Log.i("tag", e.getMessage());
			}
		}
		
		// This runs whether or not data was present. An upload only reloads the list; a move or
		// copy also leaves edit mode, closes progress, hides the edit toolbar and resets the
		// selection count.
		if(requestCode == ID_UPLOAD_PAGE) {
			Log.i("tag","get Upload page response");
			showList(false);
		} else {
			if(requestCode == ID_MOVE_PAGE || requestCode == ID_COPY_PAGE) {
				
				mbEditMode = false;
				mDefaultAdapter.setEditMode(mbEditMode);				
				showList(false);
				// hide toolbar
				mProgHandler.sendEmptyMessage(ID_PROGRESS_CLOSE);
				mToolbarEdit.setVisibility(View.GONE);
				resetSelCnt();
				
			}
		}		
			
	}
	
}
