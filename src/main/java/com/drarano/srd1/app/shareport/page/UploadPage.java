/*
 * Lets the user pick local files for upload, starting at the SD root from FM. Entering a folder
 * pushes its path onto mPathArray and reloads the list on a background thread. The back key pops
 * that stack. Checkbox changes keep mArrSelIndex and mLastSelCnt up to date; these show the upload
 * toolbar and block folder entry while anything is checked. doUpload appends one DrwsFilePath per
 * checked position to FM's shared upload list and opens UploadContentPage. On return,
 * onActivityResult resets to the root, and onRestart reads FM flags to decide whether to leave.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;

import java.util.List;

public class UploadPage extends FlowPage {
	private class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View ivw) {
			switch (ivw.getId()) {
			case R.id.btnUpload:
				doUpload();
				break;
			case R.id.btnCancel:
				finish();
				break;
			}
		}

	}

	/**
	 * Path of the folder being listed by showList, built as the top stack entry plus "/" plus the
	 * folder name; the first load in onCreate uses mLastFolder instead.
	 */
	String mCurrentPath = "";
	View mToolbarUpload;
	Button mBtnUpload, mBtnCancel;
	ButtonListener mListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root is both the first folder loaded and the bottom entry of mPathArray, which
		// onBackPressed treats as the last level before leaving.
		mLastFolder = FM.getInstance().getSDRoot();
		mPathArray.add(mLastFolder);
		mTitle.setText(getResources().getString(R.string.Upload));
		
		// The upload toolbar stays hidden until onCheckBoxChange sees at least one checked item.
		mToolbarUpload = this.setToolbar(R.layout.toolbar_upload);
		mToolbarUpload.setVisibility(View.GONE);
		mToolbarRs.setVisibility(View.GONE);
		mBtnUpload = (Button) mToolbarUpload.findViewById(R.id.btnUpload);
		mBtnCancel = (Button) mToolbarUpload.findViewById(R.id.btnCancel);

		mListener = new ButtonListener();
		mBtnUpload.setOnClickListener(mListener);
		mBtnCancel.setOnClickListener(mListener);

		mLocalAdapter.regAdapterNotify(this);
		// The listing is read off the UI thread, and the result is signalled through sendMsg(3)
		// rather than touching views here.
		new Thread(new Runnable() {
			public void run() {
				mFileInfos = getFileList(mLastFolder);
				sendMsg(3);
			}
		}).start();
	}

	/**
	 * Each checked position indexes the current mFileInfos, so selections must be cleared whenever
	 * the list changes; name, local path and size come from that entry, and remote dir and volume
	 * id come from FM's current state.
	 */
	void doUpload() {
		List<DrwsFilePath> lst = FM.getFileUpload();
		for (int i : mArrSelIndex) {
			DrwsFilePath fp = new DrwsFilePath();
			DrwsFileInfo info = this.mFileInfos.get(i);

			fp.setFileName(info.getName());
			fp.setID(CommonFun.getRandomNum(5));
			fp.setLocalPath(info.getPath());
			fp.setRemotePath(FM.getCurrentRemoteDir());
			fp.setVolid(FM.getCurrentVolid());
			fp.setSize(info.getSize());
			lst.add(fp);
			// Pauses 10 ms per item on the calling thread, so 50 checked files add about half a
			// second before the next page opens.
			SystemClock.sleep(10);
		}
		Intent ui = new Intent(this, UploadContentPage.class);
		// Request code 0; onActivityResult resets this page to the root when UploadContentPage
		// returns.
		startActivityForResult(ui, 0);
	}

	@Override
	protected void showList(boolean hasDotDot) {
		// hasDotDot is not used; the list is always reloaded from mCurrentPath.
		new Thread(new Runnable() {
			public void run() {
				mFileInfos = getFileList(mCurrentPath);
				sendMsg(3);
			}
		}).start();
	}

	@Override
	void doOpenFile(String path, String name) {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Folders cannot be entered while items are checked, because the checked positions belong
		// to the list currently shown.
		int selCnt = mLastSelCnt;
		DrwsFileInfo info = mFileInfos.get(arg2);
		if (info.getType().contains(DrwsFileInfo.TYPE_FOLDER)) {
			if (selCnt > 0) // there is selected items
				return;
			// folder
			mLastFolder = info.getName();
			// If the top entry is R and the tapped folder is DCIM, mCurrentPath becomes R/DCIM and
			// is pushed as the new top.
			if (mPathArray.size() != 0) {
				// normal folder
				mCurrentPath = mPathArray.get(mPathArray.size() - 1)
						+ "/" + mLastFolder;
				mPathArray.add(mCurrentPath);
				showList(false);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		return false;
	}

	void doCreateFolder() {
	}

	public void onBackPressed() {
		int isize = mPathArray.size();
		// With one entry left the stack is cleared and the page closes; with more, the top is
		// popped and the new top is listed.
		mIsBack = true;
		if (isize > 0) {
			if (isize == 1) {
				mPathArray.clear();
				super.onBackPressed();
			} else {
				mPathArray.remove(mPathArray.size() - 1);
				// The listed path is the new top passed through getSubName with "%2F", not the raw
				// stack entry.
				mLastFolder = CommonFun.getSubName(
						mPathArray.get(mPathArray.size() - 1), "%2F");
				mCurrentPath = mLastFolder;
				showList(false);
			}
		} else
			super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		Log.i("tag", "UploaPage onRestart");
		// Calling super.onBackPressed bypasses this class's override, so the page closes instead
		// of popping a folder; the two FM flags are reset first so they act only once.
		if (FM.getUploadFilesFinish()) {
			FM.setUploadFilesFinish(false);
			super.onBackPressed();
		}
		if (FM.getUploadContentHome()) {
			putExtraHome();
		}
		if (FM.getUploadContentBack()) {
			FM.setUploadContentBack(false);
			super.onBackPressed();
		}
		super.onRestart();
	}

	@Override
	public void onCheckBoxChange(int position, String path, String fname,
			boolean bChecked, int num) {
		// The Integer box makes remove match the position by value rather than by index.
		Integer ipos = position;
		// num is the new total of checked items: going from 2 to 3 means this position was
		// checked, and from 3 to 2 means it was unchecked.
		if (num > mLastSelCnt) {
			mArrSelIndex.add(ipos);

		} else {
			mArrSelIndex.remove(ipos);
		}
		mLastSelCnt = num;

		if (num > 0) {
			this.mToolbarUpload.setVisibility(View.VISIBLE);
			mToolbarLayout
					.setVisibility(View.VISIBLE);
		} else {
			this.mToolbarUpload.setVisibility(View.GONE);
			mToolbarLayout
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns RESULT_CANCELED with homepage=1 so the caller can also go back to its home page.
	 */
	private void putExtraHome() {
		Intent ui = new Intent();
		ui.putExtra("homepage", 1);
		setResult(RESULT_CANCELED, ui);
		finish();
	}

	public void onClick(View ivw) {

		switch (ivw.getId()) {
		case R.id.imgHome:
			putExtraHome();
			FM.setDoNotReConnect(true);
			break;
		default:
			super.onClick(ivw);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Selection, stack and listing are reset to the root as in onCreate; a homepage=1 extra
		// from the child is then passed up the same way. A missing extras bundle is caught and
		// logged.
		mArrSelIndex.clear();
		mPathArray.clear();
		mLastFolder = FM.getInstance().getSDRoot();
		mPathArray.add(mLastFolder);
		mCurrentPath = mLastFolder;
		showList(false);

		try {
			if (data != null && data.getExtras().getInt("homepage") == 1) {
				Intent ui = new Intent();
				ui.putExtra("homepage", 1);
				setResult(RESULT_CANCELED, ui);
				finish();
			}
		} catch (Exception e) {
			Log.i("tag", e.getMessage());
		}

	}
}
