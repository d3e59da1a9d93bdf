/*
 * Binds a list of DrwsFileInfo entries to playlist rows, each with a music icon, a name and a
 * "size,date" line, plus an optional trailing "add music" row. updateData(infos, flag) decides
 * whether that extra row exists, getCount adds it, and getView recognizes it when mInfos.get
 * throws IndexOutOfBoundsException. In edit mode row checkboxes are shown and their state is
 * restored from mMapCheckBox by position; otherwise the row whose path equals
 * FM.getCurMusicPlayPath() is marked as playing.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.protocol.drws.data.DrwsFileInfo;

import java.util.List;

public class PlayListContentAdapter extends DefaultAdapter
{

    /**
     * When true, getCount returns exactly mInfos.size() and no "add music" row exists; e.g. 3
     * files give 3 rows here, or 4 rows when false.
     */
    private boolean mbIsLastPlay = false;
    DataHolder holder = null;

    public PlayListContentAdapter(Context context, List<DrwsFileInfo> infos) {
        super(context, infos);
    }

    @Override
    public int getCount() {
        // one extra row for the "add music" entry unless this is the last-play list
        if (mInfos != null && mInfos.size() > 0) {
            if(mbIsLastPlay){
                return mInfos.size();
            }
            return mInfos.size() + 1;
        }
        if(mbIsLastPlay){
            return 0;
        }
        return 1;
    }

    @Override
    public void updateData(List<DrwsFileInfo> infos) {
        super.updateData(infos);
    }

    public void updateData(List<DrwsFileInfo> infos, boolean bIsLastPlay) {
        // Set before the base update because getCount reads this flag when the list is counted
        // again.
        mbIsLastPlay = bIsLastPlay;
        super.updateData(infos);
    }

	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			holder = new DataHolder();
			convertView = mInflater.inflate(R.layout.fileitem, null);
			holder.mImg = (ImageView) convertView.findViewById(R.id.image1);
			holder.mInfo = (TextView) convertView.findViewById(R.id.txtInfo);
			holder.mFileName = (TextView) convertView.findViewById(R.id.txtName);

			holder.mImgBtn = (ImageButton) convertView
					.findViewById(R.id.imgFavor);
			holder.mPos = pos;

			holder.mChkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox);
			holder.mChkBox.setOnCheckedChangeListener(this);

			convertView.setTag(holder);

		} else {
			holder = (DataHolder) convertView.getTag();
		}
		// Reset on every bind because a recycled "add music" row was left at size 25.
		holder.mFileName.setTextSize(20);
		// Re-tagged on every bind because a recycled view can come back at a different position.
		holder.mChkBox.setTag(Integer.valueOf(pos));
		if (mEditMode) {
			holder.mImgBtn.setVisibility(View.INVISIBLE);
			holder.mChkBox.setVisibility(View.VISIBLE);

			if (mMapCheckBox == null)
				;
			else {
				// A missing or false entry means unchecked, so the checkbox is cleared for it.
				Boolean bChecked = (Boolean) mMapCheckBox.get(pos);
				 Log.i("tag", "pos="+pos+"checked="+bChecked);
				if (bChecked != null && bChecked == true)
					holder.mChkBox.setChecked(true);
				else
					holder.mChkBox.setChecked(false);
			}
		} else {
			holder.mChkBox.setVisibility(View.INVISIBLE);
			holder.mImgBtn.setVisibility(View.VISIBLE);
			// unchecked without the listener, so the icon below shows no selection
			holder.mChkBox.setOnCheckedChangeListener(null);
			holder.mChkBox.setChecked(false);
			holder.mChkBox.setOnCheckedChangeListener(this);
		}
		holder.mImgBtn.setVisibility(View.INVISIBLE);

		// Restores the views that the "add music" branch hid with GONE on a recycled row.
		holder.mInfo.setVisibility(View.VISIBLE);
		holder.mImg.setVisibility(View.VISIBLE);
		try {
			DrwsFileInfo fileInfo = mInfos.get(pos);
			String date = fileInfo.getDate();
			String size = fileInfo.getSize();
			String name = fileInfo.getName();
			String infoDate = size + "," + date;
			holder.mInfo.setText(infoDate);
			holder.mFileName.setText(name);
			String type = fileInfo.getPath();
			String favoraitePath = FM.getCurMusicPlayPath();
			boolean bChecked = false;
			// Rows match on getPath(); the matching row gets a selected name and, unless its
			// checkbox is checked, the playing icon.
			if ((favoraitePath != null) && type.equals(favoraitePath)) {
				holder.mFileName.setSelected(true);
				bChecked = true;
			} else {
				holder.mFileName.setSelected(false);
				bChecked = false;
			}
			// Icon priority: a checked checkbox gives music_selected, then the current play path
			// gives music_playing, and anything else gives file_music.
			if (holder.mChkBox.isChecked()) {
				holder.mImg.setImageResource(R.drawable.music_selected);

			} else {
				if (bChecked) {
					holder.mImg.setImageResource(R.drawable.music_playing);
				} else {
					holder.mImg.setImageResource(R.drawable.file_music);
				}
			}

		}catch (IndexOutOfBoundsException e) {
			// the row past the end of the list is the "add music" entry
			holder.mFileName.setTextSize(25);
			holder.mFileName.setText(mContext.getResources().getString(
					R.string.addMusic));
			holder.mInfo.setVisibility(View.GONE);
			holder.mImg.setVisibility(View.GONE);
			holder.mImgBtn.setVisibility(View.GONE);
			holder.mChkBox.setVisibility(View.GONE);
		}catch (Exception e) {
        	// Other failures are only logged, leaving the row with whatever was set before the
        	// failure.
        	String msg = "PlayListContent Error:"+e.getMessage();
			Log.i("tag",msg);
		}
		return convertView;
	}
}
