/*
 * Shows a queue of upload entries from DrwsFilePath, each row with a type icon, the file name,
 * size plus status text, and a cancel or refresh button. The list, the current upload id and its
 * percent arrive through updateFilePath, setCurrentId and setProgress, which only store values
 * that getView reads at the next bind. Clicking a row's button passes that path's id to the
 * UploadDataDelegate's doCancel. When the current row reaches 100 percent it is marked finished on
 * its DrwsFilePath, so it keeps showing as complete after another id becomes current.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFilePath;

import java.util.List;
import java.util.Locale;

public class UploadContentAdapter extends DefaultAdapter {

	UploadDataDelegate mDelegate = null;
	List<DrwsFilePath> mPaths = null;
	/**
	 * Id of the DrwsFilePath that mProgs describes; only the row with this id shows a percentage.
	 */
	int mCurrentId;
	/**
	 * Upload percent for the current row, where exactly 100 is treated as complete.
	 */
	int mProgs=0;
	
	public UploadContentAdapter(Context context, List<DrwsFileInfo> infos) {
		super(context, infos);
	}
	
	@Override
	public int getCount() {
		// Counts mPaths only; the list passed to the constructor does not affect the row count.
		if(mPaths != null && mPaths.size() > 0)
			return mPaths.size();
		
		return 0;
	}
	
	public void updateFilePath(List<DrwsFilePath> paths){
		mPaths = paths;		
		Log.i("tag", "upload content size="+mPaths.size());
	}
	
	public void setProgress(int prgs){
		mProgs = prgs;
	}
	
	public void setTransferDelegate(UploadDataDelegate deleg){
    	mDelegate = deleg;
    }
	
	public void setCurrentId(int currentId){
		mCurrentId = currentId;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
	    try {
	    	DataHolder holder = null;
		    	if(convertView != null)
		    	{
		    		holder = (DataHolder)convertView.getTag();
		    	}
		    	else
		    	{
		    		holder = new DataHolder();
		    		convertView =mInflater.inflate(R.layout.fileitem, null);
		    		holder.mImg = (ImageView)convertView.findViewById(R.id.image1);
		    		holder.mInfo = (TextView)convertView.findViewById(R.id.txtInfo);
		    		holder.mFileName = (TextView)convertView.findViewById(R.id.txtName);        		
	        		holder.mImgBtn = (ImageButton)convertView.findViewById(R.id.imgFavor);
	        		holder.mPos = pos;
	        		// The cancel icon is only the initial image; the status branches below switch
	        		// it on each bind.
	        		holder.mImgBtn.setImageResource(R.drawable.ico_cancel);
	        		convertView.setTag(holder);
		    	}
	            holder.mImgBtn.setVisibility(View.VISIBLE);   
	            
	            String strSize = CommonFun.getFileSize(mPaths.get(pos).getSize());        		
	            String fileName = mPaths.get(pos).getFileName(); 
	            String fileType = CommonFun.getFileType(fileName);	        
	            final DrwsFilePath filePath = mPaths.get(pos);
				// Setting 0 uses the device default locale and any other value forces US English;
				// resources are updated before the getString calls below so the status texts come
				// out in that language.
				if (FM.getInstance().getSettingInfo().getLang() == 0)
	            {
					Configuration conf1 = new Configuration();
		        	conf1.locale = Locale.getDefault();
		        	mContext.getResources().updateConfiguration(conf1, mContext.getResources().getDisplayMetrics());
	            }
	            else
	            {
					Configuration conf2 = new Configuration();
					conf2.locale = Locale.US;		
					mContext.getResources().updateConfiguration(conf2, mContext.getResources().getDisplayMetrics());
	            } 
	            // Without a delegate the status text and the button's click listener are not set
	            // for the row.
	            if(mDelegate != null){
	            	final int id = filePath.getID();
	            	final int progress = mProgs;
	            	
	            	Log.i("tag", "filePath.getID()="+filePath.getID());
	            	Log.i("tag", "mCurrentId="+mCurrentId);
	            	// The tag carries the path id rather than the row index, and onClick passes it
	            	// on to doCancel.
	            	holder.mImgBtn.setTag(Integer.valueOf(id));
	            	holder.mImgBtn.setOnClickListener(this);
	            	if(mCurrentId == id)
	            	{            		
	            		String prgsInfo = null;
	            		// E.g. mProgs 42 gives "<size>, 42%" followed by the uploaded string; only
	            		// at exactly 100 does the row switch to complete.
	            		if(progress == 100)
		            	{            			
	            			prgsInfo = strSize + ", " + mContext.getResources().getString(R.string.uploadComplete);
	            			holder.mImgBtn.setImageResource(R.drawable.refresh_icon64b);
	            			// Marks the path finished so later binds, once another id is current,
	            			// take the complete branch.
	            			filePath.setFinish(true);
		            	}
		            	else
		            	{
		            		prgsInfo = strSize + ", " + progress+"%" +mContext.getResources().getString(R.string.uploaded);
		            		holder.mImgBtn.setImageResource(R.drawable.ico_cancel);
		            	}
	            		holder.mInfo.setText(prgsInfo);            		
	            	}
	            	else
	            	{
	            		// Finished rows that are not current show the complete text and refresh icon.
	            		if(!filePath.isFinish())
	            		{
	            			String prgsInfo = strSize + ", " + mContext.getResources().getString(R.string.WaitToUpload);
		            		holder.mInfo.setText(prgsInfo); 
		            		holder.mImgBtn.setImageResource(R.drawable.ico_cancel);
	            		}
	            		else
	            		{
	            			String prgsInfo = strSize + ", " + mContext.getResources().getString(R.string.uploadComplete);
	            			holder.mInfo.setText(prgsInfo);
	            			holder.mImgBtn.setImageResource(R.drawable.refresh_icon64b);
	            		}
	            	}	            	
	            }        	
	            Bitmap bmpDefaultPic;
	            // Icon follows the type label from CommonFun.getFileType; any label not listed
	            // here falls back to file_files.
	            if(fileType == "doc")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_files);
	            }
	            else if(fileType == "mov")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_movies);
	            }
	            else if(fileType == "mp3")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_music);
	            }
	            else if(fileType == "img")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_images);
	            }
	            else if(fileType == "pdf")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_pdf);
	            }
	            else if(fileType == "ppt")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_ppt);
	            }
	            else if(fileType == "word")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_word);
	            }
	            else if(fileType == "txt")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_txt);
	            }
	            else if(fileType == "excel")
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_excel);
	            }
	            else
	            {
	            	bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_files);
	            }
	            
	    		BitmapDrawable bmpDraw = new BitmapDrawable(mContext.getResources(),bmpDefaultPic);
	    		holder.mFileName.setText(fileName);
	    		holder.mImg.setBackgroundDrawable(bmpDraw);
	    }
    	catch(Exception e)
	    {
	    	
	    }
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks do nothing until setTransferDelegate has given a delegate.
		if(mDelegate != null)
		{
			// Tag set in getView to the path's getID() value; it is unboxed to int for doCancel.
			Integer filePathId = (Integer)v.getTag();
			mDelegate.doCancel(filePathId);
		}
	}
}
