/*
 * Lists playlists in edit-aware rows. Position 0 is always a "last added" row, positions 1 to n-1
 * show mInfos names by the same index, and position n (the list size) is an "add playlist" row. In
 * edit mode each row's check box state is kept in mMapCheckBox by position. onCheckedChanged
 * updates that map and mChkCount only on real state changes and reports each change to the
 * IAdapterEvent owner.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.protocol.drws.data.PlayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PlayListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
{
	List<PlayList> mInfos = new ArrayList<PlayList>();
	LayoutInflater mInflater;
	Context mContext = null;
	IAdapterEvent mAdapterEvent = null;
	boolean mEditMode = false;
	/**
	 * Raw map from Integer row position to Boolean checked state; keys are positions, not playlist
	 * identities.
	 */
	HashMap mMapCheckBox = null;
	/**
	 * Number of positions currently mapped to true; changed only by onCheckedChanged and reset by
	 * updateData.
	 */
	int mChkCount = 0;
	
	public PlayListAdapter(Context context, IAdapterEvent ae)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mAdapterEvent = ae;
		mMapCheckBox = new HashMap();
	}

	/**
	 * Check states are cleared because their position keys refer to the old list.
	 */
	public void updateData(List<PlayList> data)
	{
		mInfos = data;
		mMapCheckBox.clear();
		mChkCount = 0;
		notifyDataSetChanged();
	}

	/**
	 * Leaving edit mode does not clear mMapCheckBox or mChkCount; getView only unchecks the boxes
	 * silently.
	 */
	public void setEditMode(boolean mode)
	{
		mEditMode = mode;
		Log.i("tag", "EditMode="+mEditMode);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		int iSize = 0;
		if( mInfos != null && mInfos.size() != 0 )
		{
			// Example: 3 playlists give 4 rows; position 0 is last added, positions 1 and 2 show
			// mInfos[1] and mInfos[2], and position 3 is the add row. An empty list gives 2 rows:
			// last added and add playlist.
			iSize = mInfos.size() + 1;
		} else
		{
			iSize = 2;
		}
		return iSize;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// apply the language chosen in the settings before filling the row
		if( FM.getInstance().getSettingInfo().getLang().intValue() == 0 ){
			// Language 0 follows the device default locale and any other value forces US English.
			// The change is made on the context's Resources object, so it also affects later
			// string lookups elsewhere.
			Configuration config = new Configuration();
			config.locale = Locale.getDefault() ;
			mContext.getResources().updateConfiguration(config,mContext.getResources().getDisplayMetrics());
		}
		else {
			Configuration config = new Configuration();
			config.locale = Locale.US;
			mContext.getResources().updateConfiguration(config,mContext.getResources().getDisplayMetrics());
		}
		
		DataHolder holder;
		if (convertView == null)
		{
			holder = new DataHolder();
			convertView = mInflater.inflate(R.layout.rootitem, null);
			holder.mImg = (ImageView) convertView.findViewById(R.id.imageType);		
			holder.mFileName = (TextView) convertView.findViewById(R.id.txtFileName);
			holder.mChkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			// Attached once per inflated row; the position is read from the tag at callback time
			// instead.
			holder.mChkBox.setOnCheckedChangeListener(this);
			convertView.setTag(holder);
		}
		else
		{
			holder = (DataHolder) convertView.getTag();
		}
		
		holder.mChkBox.setTag(position);// set tag to a CheckBox
		
		if (mEditMode)
		{
			holder.mChkBox.setVisibility(View.VISIBLE);
			// Setting a box checked that is already mapped true re-enters onCheckedChanged, which
			// ignores it because the state is unchanged.
			if(mMapCheckBox != null)
			{				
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
			// unchecked without the listener, so the icon below shows no selection
			holder.mChkBox.setOnCheckedChangeListener(null);
			holder.mChkBox.setChecked(false);
			holder.mChkBox.setOnCheckedChangeListener(this);
		}
				
		// playlist icon follows the check box state
		if(holder.mChkBox.isChecked())
			holder.mImg.setImageResource(R.drawable.pl_select);
		else
			holder.mImg.setImageResource(R.drawable.pl_unselect);
		
		// start to show playList
		holder.mImg.setVisibility(View.VISIBLE);
		// For non-negative positions both tests reduce to position 0. That row hides its check box
		// even in edit mode and replaces the icon chosen above.
		if( position < 1 )// the first item is  LastAdd
		{
			if( position == 0){
				holder.mChkBox.setVisibility(View.INVISIBLE);
				holder.mFileName.setText(mContext.getResources().getString(R.string.lastAdd));
				// set img for LastAdd
	        	holder.mImg.setImageResource(R.drawable.pl_lastselect);
			}
		}
		else{
			// At position n the get throws IndexOutOfBoundsException, and the catch block turns
			// that row into the add row.
			try {
				String listName = mInfos.get(position).getListName();
				holder.mFileName.setText(listName);
			} catch (Exception e) {
				//the last item is add a playlist
				if(position == mInfos.size() || mInfos.size() == 0){
					// GONE removes the icon from the layout, unlike the INVISIBLE used elsewhere.
					holder.mImg.setVisibility(View.GONE);
					holder.mChkBox.setVisibility(View.INVISIBLE);
					holder.mFileName.setText(mContext.getResources().getString(R.string.addplaylist));
				}	
			}			
		}
		
		
		return convertView;
	}

	protected class DataHolder
	{
		public TextView mFileName;
		public ImageView mImg;
		public CheckBox mChkBox;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{		
		try {			
			if( mInfos == null)
			{
				return ;
			}
			// The tag is the row position set in getView; it also indexes mInfos.
			Integer iInt = (Integer) buttonView.getTag();
			PlayList pl = mInfos.get(iInt);		
			
			// parameter for mapping
			Boolean Checked = (Boolean) mMapCheckBox.get(iInt);		
			// Only real transitions are recorded: unchecked to checked, or checked to unchecked.
			// Repeated setChecked calls made while rebinding therefore cannot push mChkCount off.
			// Example: checking position 2 makes the count 1, and a later rebind calling
			// setChecked(true) returns here without counting again.
			if(Checked == null || Checked == false) // nothing to uncheck
			{
				if(!isChecked)
				{
					return ;
				}
			}
			else if(Checked == true && isChecked == true) // already checked
			{
				return ;
			}
	
			mMapCheckBox.put(iInt, isChecked);
			
			if(isChecked){	
				mChkCount++;
				Log.i("tag", "onCheckedChanged "+pl.getListName()+" checked");	
			}
			else{
				mChkCount--;
				Log.i("tag", "onCheckedChanged "+pl.getListName()+" unchecked");
			}
			//notify checkedChange to parent, then add or delete dir array		
			if(mAdapterEvent != null )
				mAdapterEvent.onCheckBoxChange(iInt, "", pl.getListName(), isChecked, mChkCount);
			notifyDataSetChanged(); // this change can set checkbox again
			
		} 
		catch (Exception e) {
			// Any failure is logged and swallowed, for example a tag at or past the size of
			// mInfos.
			Log.i("tag", "onCheckedChanged exception message = "+ e.getMessage());
		}
		
	}
	
}
