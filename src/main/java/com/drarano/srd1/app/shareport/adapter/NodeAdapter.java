/*
 * Shows up to five node names as disk rows, using RootAdapter's row holder, inflater and context.
 * Names come only from updateNodeInfo, so the list is empty until that method is called.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;

import java.util.List;

public class NodeAdapter extends RootAdapter
{

	public NodeAdapter(Context context, List<DrwsRootInfo> data)
	{
		super(context, data);
	}
	
	/**
	 * Field initializers run after super() returns and before this body, so the passed value
	 * replaces the default 0.
	 */
	public NodeAdapter(Context context, List<DrwsRootInfo> data , int mCurSel)
	{
		super(context, data);
		this.mCurSel = mCurSel;
	}
	
	int mCurSel = 0;
	DrwsRootInfo mRootInfo = null;
	List<String> mNodeNames = null;
	
	public void updateNodeInfo(List<String> names){
		
		mNodeNames = names;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// Example: 8 names give 5 rows and 3 names give 3 rows.
		if( mNodeNames == null)
			return 0;
		else if( mNodeNames.size() > 5 )// show at most 5 nodes
			return 5;
		else
			return mNodeNames.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// mHolder is a single field inherited from RootAdapter and overwritten on each call,
			// so it only refers to the row currently being bound.
			mHolder = new RootAdapter.DataHolder();
			convertView = mInflater.inflate(R.layout.rootitem, null);
			mHolder.mImg = (ImageView) convertView.findViewById(R.id.imageType);		
			mHolder.mFileName = (TextView) convertView.findViewById(R.id.txtFileName);
			mHolder.mPos = position;			
			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (RootAdapter.DataHolder) convertView.getTag();
		}

		if( mNodeNames != null && mNodeNames.size() != 0 )
		{	
			
			String name = mNodeNames.get(position);
			
			mHolder.mFileName.setText(name);
			
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.file_disk);
		
			BitmapDrawable mDraw = new BitmapDrawable(mContext.getResources(), bitmap);
			
			mHolder.mImg.setBackgroundDrawable(mDraw);
		}else
		{

			// With no names every view in the row is hidden.
			mHolder.mImg.setVisibility(View.INVISIBLE);		
			mHolder.mFileName.setVisibility(View.INVISIBLE);			
			
		}

		return convertView;
	}
	
}
