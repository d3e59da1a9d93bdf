/*
 * Shows the remote file list filtered to the photo type, with a slider control, and opens a slide
 * show of the listed photos. The slide show's result decides whether the list is reloaded.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.DefaultAdapter;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;

import java.util.List;

public class PhotoPage extends FlowPage {

	DefaultAdapter mAdapter;
	List<DrwsFileInfo> mArrInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImgSlider.setVisibility(View.VISIBLE);
	}

	@Override
	protected ListAdapter getFirstAdapter() {
		return mDefaultAdapter;
	}

	@Override
	protected void init() {
		super.init();
		initLang();
		showList(false);
		mTitle.setText(getResources().getString(R.string.photo));
	}

	Intent SlidePage;

	/**
	 * Edit mode skips the slide show. The photos are handed over through FM's shared file list,
	 * and SliderPage is started with request code 10001 only when the current list has entries.
	 */
	@Override
	void doSliderShow(List<DrwsFileInfo> arrSlideInfo) {
		if (mbEditMode) {
			return;
		}
		FM.getInstance();
		FM.setFileInfos(arrSlideInfo);
		SlidePage = new Intent(PhotoPage.this, SliderPage.class);

		if (mFileInfos != null && mFileInfos.size() > 0)
			startActivityForResult(SlidePage, 10001);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For request 10001, a slider_del of 1 in the returned extras reloads the list. The open-file
	 * flag is cleared and message 4 is posted whenever the slide show returns, with or without
	 * data. Exceptions, such as missing extras, are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			if (requestCode == 10001) {
				if (data != null) {
					Bundle ext = data.getExtras();
					int nDelCnt = ext.getInt("slider_del");
					if (nDelCnt == 1) {
						showList(false);
					}
				}
				FM.setIsOpenFile(false);
				sendMsg(4);
			}
		} catch (Exception e) {
			Log.i("tag", e.getMessage());
		}
	}

	@Override
	protected String getFilterType() {
		return "photo";
	}

}
