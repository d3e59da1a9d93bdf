/*
 * Shows favorite entries as a list and opens or deletes their local copies. init builds the
 * adapters over the shared list mFileInfos and adds the search listener, without calling
 * super.init. onItemClick sends a tap on an entry to doOpenFile, which picks a MIME type from the
 * entry's file-type string and hands the file to another app through ACTION_VIEW. doDelete removes
 * the selected files from storage along with their matching favorite records, then reloads the
 * list and leaves edit mode.
 */
package com.drarano.srd1.app.shareport.page;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.adapter.DefaultAdapter;
import com.drarano.srd1.app.shareport.adapter.DestAdapter;
import com.drarano.srd1.app.shareport.adapter.LocalAdapter;
import com.drarano.srd1.app.shareport.adapter.PlayListAdapter;
import com.drarano.srd1.app.shareport.adapter.PlayListContentAdapter;
import com.drarano.srd1.app.shareport.adapter.UploadContentAdapter;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListFile;
import com.drarano.srd1.lib.protocol.drws.param.ParamForListGategory;

import java.io.File;

public class FavoritePage extends FlowPage {
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showList(false);	
	}
	
	@Override
	protected ListAdapter getFirstAdapter() {
		return mDefaultAdapter;
	}
	
	@Override
	protected void init() {
		
		// The page is marked as being at its root level before any adapter is built.
		mIsRoot = true;
		mIsBack = false;
				
		
		try {
			
			initLang();

			mDrws = FM.getDrws();
			mDefaultAdapter = new DefaultAdapter(getApplicationContext(),mFileInfos);
			mLocalAdapter = new LocalAdapter(getApplicationContext(),mFileInfos);
			mDestAdapter = new DestAdapter(getApplicationContext(),mFileInfos);
			mPlayListAdapter = new PlayListAdapter(getApplicationContext(),this);
			mPlayListContentAdapter = new PlayListContentAdapter(getApplicationContext(),mFileInfos);
			// The upload adapter is created only once, so a second init keeps the existing
			// instance, while the other adapters are rebuilt each time.
			if(mUploadContentAdapter == null)
			{
				mUploadContentAdapter = new UploadContentAdapter(getApplicationContext(),mFileInfos);
			}
			
			// Only the default and playlist-content adapters are registered to notify this page.
			mDefaultAdapter.regAdapterNotify(this);
			mPlayListContentAdapter.regAdapterNotify(this);
			
			mParam = new ParamForListFile();
			mParamCategory = new ParamForListGategory();
			
			mSearchAdapter = new SearchAdapter();
			mAutoComplete.addTextChangedListener(mSearchAdapter);
			
		}
		catch(Exception e) {
			Log.i("tag", e.getMessage());
		}
		
		// The title is set even when setup above threw, because the exception is only logged.
		mTitle.setText(getResources().getString(R.string.favorite));		
		
	}	
			
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {				
							
		// The first click after a long press is consumed: the flag is cleared and nothing opens.
		if(mLongClick) {
			mLongClick = false;
			return;	
		}				
		
		// In edit mode, taps never open files.
		if(mbEditMode)
			return;
		
		// An empty or missing list is checked before indexing it by pos.
		if(mFileInfos == null || mFileInfos.size() == 0)
			return;
		
		DrwsFileInfo fileInfo = mFileInfos.get(pos);		
		
		String filterType = getFilterType();			
		// With this class's getFilterType the test holds, so a tap that passes the guards opens
		// the file and returns before the search text is cleared.
		if(filterType == "favorite") {
			
			doOpenFile(fileInfo.getPath(),CommonFun.getFileType(fileInfo.getName()));
			
			return;
		}
		mAutoComplete.setText("");
	}
		
		
	@Override
	void doOpenFile(String path,String type) {
				
		Log.i("tag", "data_type=" + type);
		
		// A path that no longer exists on disk does nothing here: no toast and no activity.
		File file = new File(path);
		
		if(file.exists() ) {
			
			// The flag is set before the type is checked, so it is set even when no branch below
			// matches the type.
			FM.setIsOpenFile(true);
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri uri = null;
			
			if (Build.VERSION.SDK_INT >= 24) {
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(this, "com.drarano.srd1.app.shareport.fileprovider", file);
			} else {
				uri = Uri.fromFile(file);
			}
		
			try {
			// Branches are tested in order by substring match on the type string, so the first
			// matching word wins; a type containing none of these words launches nothing.
			if(type.contains("doc") || type.contains("word") || type.contains("excel") || type.contains("txt") || type.contains("ppt")) {
				i.setDataAndType(uri, documentMimeType(path));
				// ActivityNotFoundException is caught below when no app handles the type.
				startActivity(i);
			}
			else
			if(type.contains("pdf")) {	
					if(!file.exists())
						return;			
					// The PDF case catches its own launch failure so it can show a PDF-specific
					// message; the other types fall through to the outer catch.
					try {
						i.setDataAndType(uri, "application/pdf");
						startActivity(i);
					}
					catch(ActivityNotFoundException e) {
						Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
					}
					
			} else if(type.contains("mov")) {
				i.setDataAndType(uri, "video/*");
				// stopPlayMusic is called only before video and audio launches, not before image
				// or document launches.
				stopPlayMusic();
				startActivity(i);
			
			} else if(type.contains("mp3")) {
				
				i.setDataAndType(uri, "audio/*");
				stopPlayMusic();
				startActivity(i);
				
			} else if(type.contains("img")) {
				
				
				i.setDataAndType(uri, "image/*");
				startActivity(i);
				
			} 
			}
			catch(ActivityNotFoundException e) {
				Toast.makeText(this, "No Application Available to View File", Toast.LENGTH_SHORT).show();
			}
					
		}
	}
	
	
	@Override
	void doDelete()
	{

		if(mArrSelIndex == null)
			return;		

		// Each index points into mFileInfos as it was when the selection was made; the list is
		// reloaded only after the loop, so the indexes stay valid inside it.
		for (Integer integer : mArrSelIndex) 
		{
			int pos = integer.intValue();
			String fileName = mFileInfos.get(pos).getPath();
			if(fileName == null)
				continue;
			
			File f = new File(fileName);
			
			// Entries whose file is already gone still have their favorite entry removed.
		
			Log.i("tag","pos="+pos+" path="+fileName);
			
			// The result of delete is ignored, and the favorite records are removed either way.
			if(f.exists())
				f.delete();
			DrwsFileInfo drwsFileInfo = mFileInfos.get(pos);			
								
			// Records are matched by exact string equality between the entry's path and each
			// record's local path.
			for(DrwsFilePath dfp : mFavCtrl.getFavList())
			{
				if(drwsFileInfo.getPath().compareTo(dfp.getLocalPath()) == 0)
				{
					mFavCtrl.removeFav(dfp, false);
				}			
			}
		}
		
		// The list is reloaded before edit mode is reset.
		showList(false);
		resetEditMode();
	
	}
			
	@Override
	protected String getFilterType() {
		return "favorite";
	}			
	

}
