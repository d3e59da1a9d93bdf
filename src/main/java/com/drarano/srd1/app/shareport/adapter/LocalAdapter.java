/*
 * Binds DrwsFileInfo entries to file rows using mInfos, mInflater, mContext, the mode flags,
 * mMapCheckBox and the check listener inherited from DefaultAdapter. Each row shows the name, a
 * size and date line, and an icon picked from the file type. Folders get the folder icon and no
 * sub line. For each row, getView decides whether the check box or the favorite button is visible.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.util.Log;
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

public class LocalAdapter extends DefaultAdapter
{
	public LocalAdapter(Context context, List<DrwsFileInfo> data)
	{
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DataHolder holder;
		if (convertView == null)
		{
			holder = new DataHolder();
			convertView = mInflater.inflate(R.layout.fileitem, null);
			holder.mImg = (ImageView) convertView.findViewById(R.id.image1);
			holder.mInfo = (TextView) convertView.findViewById(R.id.txtInfo);
			holder.mFileName = (TextView) convertView.findViewById(R.id.txtName);
			holder.mImgBtn = (ImageButton) convertView.findViewById(R.id.imgFavor);
			// mPos is set only when the row is first inflated, so a recycled row keeps its
			// original position here.
			holder.mPos = position;
			holder.mChkBox = (CheckBox) convertView.findViewById(R.id.checkBox);		
			holder.mChkBox.setOnCheckedChangeListener(this);
			convertView.setTag(holder);
		}
		else
		{
			holder = (DataHolder) convertView.getTag();
		}

		// Refreshed on every bind, so the shared check listener reads the row's current position
		// from the tag.
		holder.mChkBox.setTag(position);
		if(mInfos != null && mInfos.size() !=0)
		{
			// set EditMode false, if is not "File"
			if(mInfos.get(position).getType().contains(DrwsFileInfo.TYPE_FILE) ){
				// The type of the entry being bound overwrites mEditMode each time: file entries
				// turn it on, all others off. With a non-empty list, any mode set beforehand is
				// replaced, and the field ends up matching the last row bound.
				mEditMode = true;
			}
			else
				mEditMode = false;
		}

		if (mEditMode)
		{
			holder.mImgBtn.setVisibility(View.INVISIBLE);
			holder.mChkBox.setVisibility(View.VISIBLE);
			if(mMapCheckBox != null)
			{				
				// The check state is restored from mMapCheckBox by position; a missing entry means
				// unchecked.
				Boolean iBo = (Boolean) mMapCheckBox.get(position);
				Log.i("tag", "pos="+position+"checked="+iBo );
				if(iBo != null && iBo ){
					holder.mChkBox.setChecked(true);
				}
				else {
					holder.mChkBox.setChecked(false);
				}
			}
		}
		else
		{
			holder.mChkBox.setVisibility(View.INVISIBLE);
			holder.mImgBtn.setVisibility(View.VISIBLE);
		}
		
		// Applied after the edit-mode branch, so favorite mode hides the button in both modes.
		if( mFavoriteMode ) // favorite mode will not show imgBtn
		{
			holder.mImgBtn.setVisibility(View.INVISIBLE);
		}

		if (mInfos != null && mInfos.size() != 0)
		{
			String sec = mInfos.get(position).getDate();

			// The date arrives as epoch seconds in a string and is scaled to milliseconds, e.g.
			// "1500000000" becomes 1500000000000. A non-numeric string throws
			// NumberFormatException from the Long constructor.
			String dateStr = DateFormat.format("dd/MM/yyyy hh:mm:ssaa", new Long(sec) * 1000).toString();
			String sizeStr = CommonFun.getFileSize(mInfos.get(position).getSize());
			String filename = mInfos.get(position).getName();
			String fType = CommonFun.getFileType(filename);

			String subInfo = sizeStr + "," + dateStr;

			Bitmap bitmap;

			

			// Folders hide the favorite button and clear the size and date line.
			if (mInfos.get(position).getType().contains(DrwsFileInfo.TYPE_FOLDER))
			{
				holder.mImgBtn.setVisibility(View.INVISIBLE);
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_folder);
				subInfo = "";
			}
			else
			{
				// Each known type string from CommonFun.getFileType selects its icon; "doc" and
				// any unmatched type share the generic files icon.
				if (fType == "doc")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_files);
				}
				else if (fType == "mov")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_movies);
				}
				else if (fType == "mp3")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_music);
				}
				else if (fType == "img")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_images);
				}
				else if (fType == "pdf")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_pdf);
				}
				else if (fType == "ppt")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_ppt);
				}
				else if (fType == "word")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_word);
				}
				else if (fType == "txt")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_txt);
				}
				else if (fType == "excel")
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_excel);
				}
				else
				{
					bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_files);
				}
			}
			BitmapDrawable mDraw = new BitmapDrawable(mContext.getResources(), bitmap);
			
			holder.mFileName.setText(filename);
			holder.mInfo.setText(subInfo);
			// The icon is applied as the ImageView background, not its image source.
			holder.mImg.setBackgroundDrawable(mDraw);
		}
		else
		{
			// With no entries every view in the row is hidden.
			holder.mImgBtn.setVisibility(View.INVISIBLE);
			holder.mImg.setVisibility(View.INVISIBLE);
			holder.mInfo.setVisibility(View.INVISIBLE);
			holder.mFileName.setVisibility(View.INVISIBLE);			
			holder.mChkBox.setVisibility(View.INVISIBLE);			
		}

		return convertView;
	}
	

}
