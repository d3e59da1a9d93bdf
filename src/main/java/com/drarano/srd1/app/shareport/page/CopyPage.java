/*
 * Lets the user browse to a destination and copy the items chosen on FolderPage there. The source
 * volume, path, file list and selection come from FolderPage's static fields, and the destination
 * path and toolbar come from MovePage. Paste validates the destination and shows a progress
 * dialog, then sends one DRWS copyFile request from a background thread. Success, error and
 * timeout all end in doFinishAll, which restores the source volume, returns RESULT_OK with a
 * "copy" extra and closes the page.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.ErrMsgCtrl;
import com.drarano.srd1.app.shareport.ctrl.KKProgressDialog;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.param.ParamForCopyFile;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class CopyPage extends MovePage{

	/**
	 * Handles the three toolbar buttons: new folder, paste and cancel.
	 */
	ButtonListener mBtnListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTxtStatus.setVisibility(View.VISIBLE);
		// The selection count from FolderPage.nSelCnt is formatted into the copyitem string for
		// the status line.
		String strTxt = String.format(getResources().getString(R.string.copyitem), String.valueOf(FolderPage.nSelCnt));
		mTxtStatus.setText(strTxt);

		// The buttons live in the mToolbarPaste view provided by MovePage, so they are looked up
		// inside it.
		mBtnNewFolder = (Button)mToolbarPaste.findViewById(R.id.btnNewFolder);
		mBtnPaste = (Button)mToolbarPaste.findViewById(R.id.btnPaste);
		mBtnCancel = (Button)mToolbarPaste.findViewById(R.id.btnCancel);

		mBtnListener = new ButtonListener();
		mBtnNewFolder.setOnClickListener(mBtnListener);
		mBtnPaste.setOnClickListener(mBtnListener);
		mBtnCancel.setOnClickListener(mBtnListener);
	}
	
	private class ButtonListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnNewFolder:
				doCreateFolder();
				break;
			case R.id.btnPaste:
				doCopy();
				break;
			case R.id.btnCancel:
				finish();
				break;
			}
		}

	}

	@Override
	void doCopy() {
		// A volume id of "-1" from getCurrentVolumId is treated as no volume and replaced by the
		// source volume.
		mDstVolumid = getCurrentVolumId();
		if(mDstVolumid.equals("-1")) {
			mDstVolumid = FolderPage.srcVolumId;
		}

		// An empty destination path falls back to the source path, which the next check then
		// rejects on the source volume.
		if(mDstPath.equals("")) {
			mDstPath = mSrcPath;
		}
		// Copying into the same folder on the same volume is rejected with an error message before
		// any dialog or request starts.
		if(mDstPath.equals(mSrcPath) && mDstVolumid.equals(FolderPage.srcVolumId)) {
			initLang();
			ErrMsgCtrl.getInstance(mThis).outputMsg( this, 0, getResources().getString(R.string.error),getResources().getString(R.string.patherror), true, true, null);
			return;
		}
		
		
		
		// If the timeout given here expires, doFinishAll still runs and the page closes with
		// RESULT_OK.
		mProgCopyDlg = KKProgressDialog.show(this, "", getString(R.string.copying), 300000L, new KKProgressDialog.ITimeoutListener() {
			@Override
			public void onTimeout() {
				Log.i("tag", "progress timeout");
				doFinishAll();
			}
		});
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With no selection the thread ends without a request, and only the dialog's
				// timeout closes the page.
				if(FolderPage.srcArrSelIndex != null) {
					ParamForCopyFile param = new ParamForCopyFile();

					ArrayList<String> arrArrSelIndex = new ArrayList<String>();
		
					// Each selected index is looked up in FolderPage.srcFileInfos, and only the
					// encoded file name is sent.
					for (int index : FolderPage.srcArrSelIndex) {
		    			String srcFileName = FolderPage.srcFileInfos.get(index).getName();
						String encodedName = "";
						try {	
							encodedName = URLEncoder.encode(srcFileName, "UTF-8");   
							// URLEncoder turns spaces into "+", so "my file.txt" becomes
							// "my+file.txt" and then "my%20file.txt".
							encodedName = encodedName.replace("+", "%20");   
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
					     }
						arrArrSelIndex.add(encodedName);
		        	}
					
					param.volid = FolderPage.srcVolumId;
					param.path = mSrcPath;
					param.arrFileName = arrArrSelIndex;				
					param.dstVolid = mDstVolumid;
					param.dstPath = mDstPath;

					try {
						// Fetched fresh from FM rather than reusing whatever instance the page
						// held before.
						mDrws = FM.getDrws();
						// A true result finishes immediately. Errors reported through the listener
						// are shown and finished on the UI thread, while progress and completion
						// are only logged.
						if ( mDrws.copyFile(param, new IDrwsListener() {
							@Override
							public void progress(int errCode, int progs) {
								Log.i("tag", "copyFile progress:id=" + errCode + " progs=" + progs);
							}
							
							@Override
							public void error(int id, String msg) {
								runOnUiThread(new Runnable() {
	    							@Override
									public void run() {
	    								ErrMsgCtrl.getInstance(mThis).outputMsg( mThis, id, getResources().getString(R.string.error), "", true, false, null);
	    								doFinishAll();
	    							}
	    						});
							}
							
							@Override
							public void taskCompleted(long id, String remotePath,  String localPath) {
								Log.i("tag", "copyFile taskCompleted:id=" + id + " remotePath=" + remotePath + " localPath=" + localPath);
							}
						}))
						{
							Log.i("tag", "doCopy:srcVolid=" + param.volid + " srcPath=" + param.path + " dstVolid=" + param.dstVolid + " dstPath=" + param.dstPath);
							doFinishAll();
						}
					}
					catch(Exception ex) {
		    			runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Any exception from the request is reported with the fixed code
								// 9002 and then closes the page.
								ErrMsgCtrl.getInstance(mThis).outputMsg( mThis, 9002, getResources().getString(R.string.error), "", true, false, null); 
								doFinishAll();
							}
						});
		    		}

				}
			}
		}).start();
	}

	
	void doFinishAll() {
		// Restores the source volume as current so that the page returning to the foreground sees
		// the volume it left. The "copy" extra is set to 1 on every path.
		setCurrentVolumId(FolderPage.srcVolumId);
		Intent intent = new Intent();
		intent.putExtra("copy", 1);
		setResult(RESULT_OK, intent);
		
		if(mProgCopyDlg != null && mProgCopyDlg.isShowing())
			mProgCopyDlg.dismiss();
		
		finish();
	}	
}
