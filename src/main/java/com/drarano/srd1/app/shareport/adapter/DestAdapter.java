/*
 * Draws the inherited file list rows in a read-only form. Each row gets the plain type icon, the
 * name and the size-and-date line, while the check box and favorite button stay hidden. It reuses
 * the parent's holder, inflater, data list and check listener. Its getView reads none of the edit,
 * favorite, download or music state, so selected, playing and animated icons never appear.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;

import java.util.List;

@SuppressLint("UseValueOf")
public class DestAdapter extends DefaultAdapter {
    
	public DestAdapter(Context context, List<DrwsFileInfo> lstFile) {
		super(context, lstFile);
	}

	/**
	 * Binds a row like DefaultAdapter.getView but without any mode handling. The empty-list
	 * placeholder rows counted by the parent's getCount are hidden here too.
	 */
	@SuppressLint("UseValueOf")
	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		DataHolder data=null;
	
		if ( v == null )
		{
			data = new DataHolder();			
			v = mInflater.inflate(R.layout.fileitem,null);
			data.mImg = (ImageView)v.findViewById(R.id.image1);
			data.mInfo = (TextView)v.findViewById(R.id.txtInfo);
			data.mFileName  = (TextView )v.findViewById(R.id.txtName);
			data.mImgBtn    = (ImageButton)v.findViewById(R.id.imgFavor);
			data.mPos       = pos;
			data.mChkBox    = (CheckBox)v.findViewById(R.id.checkBox);			
			data.mChkBox.setOnCheckedChangeListener(this);	
			v.setTag(data);
		}
		else
			data = (DataHolder)v.getTag();
		
		// The tag is still set because the parent's check listener stays attached and reads it.
		data.mChkBox.setTag(pos);
		
		Bitmap bitmap  = null;			
		if ( mInfos == null || mInfos.size() == 0)
		{
			data.mImgBtn.setVisibility(View.INVISIBLE);
			data.mImg.setVisibility(View.INVISIBLE);
			data.mInfo.setVisibility(View.INVISIBLE);
			data.mFileName.setVisibility(View.INVISIBLE);
			data.mChkBox.setVisibility(View.INVISIBLE);
		}
		else
		{
		String date = mInfos.get(pos).getDate();
		// Seconds times 1000 give milliseconds, as in the parent; for example "3600" shows one
		// hour after the epoch in local time.
		String dateTime = DateFormat.format("dd/MM/yyyy hh:mm:ssaa", new Long(date).longValue() * 1000).toString();		
		String size = CommonFun.getFileSize(mInfos.get(pos).getSize());
		String fileName = mInfos.get(pos).getName();
		String fileType = CommonFun.getFileType(fileName);
		String info = size +"," + dateTime;
		String type = mInfos.get(pos).getType();
		
		// Folders get the folder icon and an empty info line.
		if (type.contains(DrwsFileInfo.TYPE_FOLDER))
		{		
			data.mImgBtn.setVisibility(View.INVISIBLE);
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_folder);	
			info = "";
		}
		else
		{
			// Each known type maps only to its plain icon; unknown types use the generic file
			// icon, the same one doc uses.
			if (fileType == "doc")
			{
			   bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_files);	
			}
			else 
			{
				if (fileType == "mov")
				{
					 bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_movies);	
				}
				else 
					if (fileType == "mp3")
					{
						bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_music);	
					}
					else 
						if (fileType == "img")
						{
							bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_images);	
					
						}
						else 
							if (fileType == "pdf")
							{
								bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_pdf);	
							}
							else 
								if (fileType == "ppt")
								{
									bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_ppt);	
								}
								else 
									if (fileType == "word")
									{
									   bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_word);	
									}
									else 
										if (fileType == "txt")
										{
										   bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_txt);	
										}
										else 
											if (fileType == "excel")
											{
											    bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_excel);	
											}
											else 
											{
												bitmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.file_files);	
											}
		}
		
		}
		// These are hidden on every data row after the type branches, so no row offers checking or
		// favoriting.
		data.mChkBox.setVisibility(View.INVISIBLE);
		data.mImgBtn.setVisibility(View.INVISIBLE);
		BitmapDrawable bmpDraw = new BitmapDrawable(mContext.getResources(),bitmap);
		
		data.mFileName.setText(fileName);
		data.mInfo.setText(info);
		data.mImg.setBackgroundDrawable(bmpDraw);
		}
		
		return v;
	}

}
