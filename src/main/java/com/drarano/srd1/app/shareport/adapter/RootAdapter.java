/*
 * Lists storage roots from DrwsRootInfo as rows with a disk icon and a name. The mode is fixed at
 * construction from FM.getDrws().isNewDrwsAPI(). In the new mode getCount rebuilds mArrVolname as
 * the distinct getVolname() values, hands it to FM.setVolNameForNewAPI and returns its size, and
 * getView reads names from that list by position, so getCount must have run for the current data
 * before getView. In the old mode each row is one DrwsRootInfo, whose name goes through
 * CommonFun.getSubName with the percent-encoded slash "%2F".
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.lib.misc.CommonFun;
import com.drarano.srd1.lib.protocol.drws.data.DrwsRootInfo;

import java.util.ArrayList;
import java.util.List;

public class RootAdapter extends BaseAdapter{
	
	LayoutInflater mInflater;
	protected List<DrwsRootInfo> mInfos;
	Context mContext;
	DataHolder mHolder = null;
    List<String> mArrVolname;
    boolean mIsNewAPI = false;
    
	public RootAdapter(Context context, List<DrwsRootInfo> infos){
		mContext = context;
		mInfos = infos;
		mInflater = LayoutInflater.from(context);
		mArrVolname = new ArrayList<String>();
        // Read once, so a later change of API mode is not seen by this adapter.
        mIsNewAPI = FM.getDrws().isNewDrwsAPI();
	}
	
	public void updateData(List<DrwsRootInfo> infos) {
        mInfos = infos;
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int pos) {
		return null;
	}
	
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
    @Override
	public int getCount() {
        if(mInfos == null || mInfos.size() == 0)
        {
            // With no data a fixed 30 rows are reported, and getView hides the image and name of
            // each one.
            return 30;
        }
        else
        {
            if(mIsNewAPI)
            {
                // collect each volume name only once
                mArrVolname.clear();
                for (DrwsRootInfo rootInfo : mInfos)
                {
                    boolean bFound = false;
                    // Linear search keeps first-seen order; e.g. volnames A, B, A give the list
                    // [A, B] and a count of 2.
                    for (String volName : mArrVolname)
                    {
                        if (volName.equals(rootInfo.getVolname()))
                        {
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound)
                    {
                        mArrVolname.add(rootInfo.getVolname());
                        Log.i("tag", "volname="+rootInfo.getVolname());
                    }
                }
                FM.setVolNameForNewAPI(mArrVolname);
                return mArrVolname.size();
            }
            else
            {
                return mInfos.size();
            }
        }
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
		if(convertView == null) {
			mHolder = new DataHolder();
			convertView =mInflater.inflate(R.layout.rootitem, null);
			mHolder.mImg = (ImageView)convertView.findViewById(R.id.imageType);
			mHolder.mFileName = (TextView)convertView.findViewById(R.id.txtFileName);
			mHolder.mPos = pos;
			convertView.setTag(mHolder);
		}else {
			mHolder = (DataHolder)convertView.getTag();
		}
        if (mInfos == null || mInfos.size() == 0)
        {
            mHolder.mImg.setVisibility(View.INVISIBLE);
            mHolder.mFileName.setVisibility(View.INVISIBLE);
        }
        else {
            String strVolTag = "";
            if(mIsNewAPI)
            {
                if (mArrVolname != null)
                {
                    strVolTag = mArrVolname.get(pos);
                }
            }
            else
            {
                DrwsRootInfo rootInfo = mInfos.get(pos);
                strVolTag = rootInfo.getVolname();
                strVolTag = CommonFun.getSubName(strVolTag, "%2F");
            }
            mHolder.mFileName.setText(strVolTag);
            Bitmap bmpDefaultPic;
            // The same file_disk drawable is decoded again on every bind and set as the
            // background, not as the image source.
            bmpDefaultPic = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.file_disk);
            BitmapDrawable bmpDraw = new BitmapDrawable(mContext.getResources(), bmpDefaultPic);
            mHolder.mImg.setBackgroundDrawable(bmpDraw);
        }
		
		return convertView;    
	}

	/**
	 * Row view cache stored as the row's tag; this adapter fills only mImg, mFileName and mPos,
	 * and mPos is set only when the view is first created.
	 */
	protected class DataHolder
	{
		public TextView mFileName;
		public TextView mInfo;
		public ImageView mImg;
		public CheckBox mChkBox;
		public int mPos;
		public ProgressBar mPrgs;
		public Button mCancel;
	}
}
