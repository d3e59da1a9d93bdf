/*
 * Lists two kinds of device rows in one list: mydlink devices come first, then mDNS devices.
 * getCount adds the two list sizes, and getView splits each position at the size of the mydlink
 * list. The lists come from a DeviceCombine or a plain list, and the list-based updateDevice
 * overloads replace them; those overloads also turn off tunnel-state mode. The single-device
 * updateDevice copies the name, online flag and password from a Device into the matching entry and
 * stores its tunnel state in mMap. It also sets mUpdateState, so status icons then come from
 * tunnel states instead of online flags.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.TunnelWorker.TunnelConnState;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.FM;
import com.drarano.srd1.app.shareport.R;
import com.drarano.srd1.app.shareport.ctrl.MdnsDevice;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;
import com.drarano.srd1.app.shareport.flow.DeviceCombine;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DeviceAdapter extends BaseAdapter
{
	Context mContext;
	LayoutInflater mInflater;

	List<MyDlinkDevice> mMydlinkDevs;
	List<MdnsDevice> mMdnsDevs;

	/**
	 * With a null deviceCombine both lists stay null; getCount then returns 0, and the rest of the
	 * adapter treats a null list as empty.
	 */
	public DeviceAdapter(Context context, DeviceCombine deviceCombine)
	{
		mContext = context;
		if(deviceCombine != null)
		{  			
			mMdnsDevs = deviceCombine.getMdnsDeviceList();  
			mMydlinkDevs = deviceCombine.getMydlinkList(); 
		}
		mInflater = LayoutInflater.from(mContext);
		mMap = new HashMap<MyDlinkDevice, TunnelConnState>();
	}
	
	/**
	 * Only the mydlink list is set and mMdnsDevs stays null, so getView routes every position to
	 * setMydlinkDevView.
	 */
	public DeviceAdapter(Context context, List<MyDlinkDevice> mydlinkDevs){
		mContext = context;
		mMydlinkDevs = mydlinkDevs;
		mInflater = LayoutInflater.from(mContext);
		mMap = new HashMap<MyDlinkDevice, TunnelConnState>();
	}
	
	boolean mIsOnline = false;
	boolean mUpdateState = false;
	/**
	 * Keys are the MyDlinkDevice objects found in mMydlinkDevs by the single-device updateDevice;
	 * entries are added there and not removed by this class.
	 */
	public HashMap<MyDlinkDevice, TunnelConnState> mMap;//mydlinkDevice , isonline state
	
	/* -- update cur myDlinkDevice 's online stat -- */
	public void updateDevice(Device it,  TunnelConnState iState) 
	{
		// Set before any check, so even a call that matches no device, or finds no list, switches
		// every row to tunnel-state icons.
		mUpdateState = true;
		if( mMydlinkDevs != null ){
			boolean isExisted = false;
			MyDlinkDevice iMydDev = null;
			// Linear search by mydlink number; it stops at the first match, so with duplicate
			// numbers only the earliest entry is updated.
			Iterator<MyDlinkDevice> itr = mMydlinkDevs.iterator();
			while(itr.hasNext()){
				iMydDev = itr.next();
				int iMydlinkNo = iMydDev.getMydlinkno();
				if(iMydlinkNo == it.get_mydlinkno()){
					isExisted = true;
					break;
				}
			}
			// When no device matches the number, the update is ignored.
			if( !isExisted ){
				return;
			}
			else {
				iMydDev.setDeviceName(it.get_device_name());
				iMydDev.setOnline(it.get_online());
				iMydDev.setPassword(it.get_device_password());
				
			}
			// A null iState stored here draws the ok icon later, just like a device with no entry.
			mMap.put(iMydDev, iState);	
			notifyDataSetChanged();
		}		
	}

	/**
	 * Replacing the list clears tunnel-state mode, so icons follow each device's online flag
	 * again; old mMap entries are kept.
	 */
	public void updateDevice(List<MyDlinkDevice> myDeviceList) 
	{
		mUpdateState = false;
		mMydlinkDevs = myDeviceList;
		notifyDataSetChanged();
	}
	
	/**
	 * newDeviceList must be non-null, since both lists are read from it straight away.
	 */
	public void updateDevice(DeviceCombine newDeviceList) 
	{
		mUpdateState = false;
		mMydlinkDevs = newDeviceList.getMydlinkList();
		mMdnsDevs = newDeviceList.getMdnsDeviceList();
		notifyDataSetChanged();
	}


	int mTotalCnt = 0;
	@Override
	public int getCount()
	{
		int iMydNum = 0, iMdnsNum = 0 ;
		if(mMydlinkDevs != null) {
			iMydNum = mMydlinkDevs.size();
		}
		if(mMdnsDevs != null) {
			iMdnsNum = mMdnsDevs.size();
		}		
		// Example: 3 mydlink and 2 mDNS devices give 5 rows, positions 0 to 2 for mydlink and 3 to
		// 4 for mDNS.
		mTotalCnt = iMydNum + iMdnsNum;
		return mTotalCnt;
	}
	
	/**
	 * Rows are not backed by item objects here; a caller needing the device must map the position
	 * itself using the same mydlink-first order.
	 */
	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DataHolder holder;
		if (convertView == null)
		{
			holder = new DataHolder();
			convertView = mInflater.inflate(R.layout.deviceitem, null);
			holder.mImg = (ImageView) convertView.findViewById(R.id.image1Device);
			holder.mInfo = (TextView) convertView.findViewById(R.id.txtInfoDevice);
			holder.mDevName = (TextView) convertView.findViewById(R.id.txtNameDevice);
			holder.mImgBtn = (ImageButton) convertView.findViewById(R.id.imgFavorDevice);
			convertView.setTag(holder);
		}
		else
		{	
			holder = (DataHolder) convertView.getTag();
		}

		// Example with 3 mydlink devices: position 4 is past index 2, so it becomes mDNS index 4 -
		// 3 = 1. With an empty or null mDNS list every position is a mydlink index.
		if( mMdnsDevs != null  && mMdnsDevs.size() != 0){ // mdns exist		
			if( mMydlinkDevs != null && mMydlinkDevs.size() != 0 ){
				int iMydLength = mMydlinkDevs.size();
				if( position > iMydLength-1 ){
					holder.isMdnsDevice = true;
					setMdnsDevView(holder,position-iMydLength);
				}			
				else {					
					holder.isMdnsDevice = false;
					setMydlinkDevView(holder,position);
				}
			} 
			else {// mdns only 
				holder.isMdnsDevice = true;
				setMdnsDevView(holder,position);
			}
		} 
		else {
			holder.isMdnsDevice = false;
			setMydlinkDevView(holder, position);
		}
		
		return convertView;
	}
	
	/**
	 * Falls back to the model name when the device name is empty; getDeviceName must return
	 * non-null or isEmpty throws.
	 */
	String getDeviceName(MyDlinkDevice mydevice){
		
		 String name = mydevice.getDeviceName();
		 if(name.isEmpty())
			 name = mydevice.getModelName();
		return name;
	}
	
	/**
	 * mDNS rows always use the router icon; the online flag picks both the status icon and the
	 * auth text.
	 */
	void setMdnsDevView(DataHolder holder, int pos){
		
		MdnsDevice device = mMdnsDevs.get(pos);
		holder.mDevName.setText(device.getModelName());
		
		if(device.isOnline()){
			holder.mImgBtn.setImageResource(R.drawable.ok);
			holder.mInfo.setText(mContext.getString(R.string.auth_ok));
			holder.isOnline = true;
		}
		else{
			holder.mInfo.setText(mContext.getString(R.string.auth_fail));
			holder.mImgBtn.setImageResource(R.drawable.ng);
			holder.isOnline = false;
		}
		holder.mImg.setImageResource(R.drawable.router);
	}
	/**
	 * The icon comes first from a locally stored file keyed by the exact model name. Failing that,
	 * a substring of the lower-cased model name selects a built-in drawable.
	 */
	void setMydlinkDevView(DataHolder holder , int pos ){
		MyDlinkDevice mydevice = mMydlinkDevs.get(pos);
		String deviceName = getDeviceName(mydevice) ;
		String modelname = mydevice.getModelName();
		String modelnameLower = modelname.toLowerCase();	
		mydevice.getThumb();
		
		Bitmap bitmap = checkIconFromLocal(modelname);
		
		if( bitmap != null){
			holder.mImg.setImageBitmap(bitmap);
		}
		
		if( bitmap == null ) {
			// Order matters: longer keys are tested before their prefixes ("508lw" before "508",
			// "820lw" before "820", "816lw" before "816"). So "DIR-508LW" gets icon_dir508l rather
			// than icon_dir508l_b. 817/818 models reuse the 820 icons, 862 reuses the 855 icon,
			// and anything unmatched gets icon_unknow_dev.
			if( modelnameLower.contains("505") )
			holder.mImg.setImageResource(R.drawable.icon_dir505l);
		else if( modelnameLower.contains("508lw") )
			holder.mImg.setImageResource(R.drawable.icon_dir508l); 
		else if( modelnameLower.contains("508") )
			holder.mImg.setImageResource(R.drawable.icon_dir508l_b); 
		else if( modelnameLower.contains("510") )
			holder.mImg.setImageResource(R.drawable.icon_dir510l); 
		else if( modelnameLower.contains("518") )
			holder.mImg.setImageResource(R.drawable.icon_dir518l); 
		else if( modelnameLower.contains("845") )
			holder.mImg.setImageResource(R.drawable.icon_dir845l); 
		else if( modelnameLower.contains("850") )
			holder.mImg.setImageResource(R.drawable.icon_dir850l);
		else if( modelnameLower.contains("820lw") )
			holder.mImg.setImageResource(R.drawable.icon_dir820lw);	
		else if( modelnameLower.contains("820") )
			holder.mImg.setImageResource(R.drawable.icon_dir820l); 
		else if( modelnameLower.contains("855") )
			holder.mImg.setImageResource(R.drawable.icon_dir855l); 
		else if( modelnameLower.contains("860") )
			holder.mImg.setImageResource(R.drawable.icon_dir860l); 
		else if( modelnameLower.contains("868") )
			holder.mImg.setImageResource(R.drawable.icon_dir868l); 
		
		else if( modelnameLower.contains("818lw")||modelnameLower.contains("817lw") ) // same as dir820lw
			holder.mImg.setImageResource(R.drawable.icon_dir820lw); 
		else if( modelnameLower.contains("818")||modelnameLower.contains("817") ) // same as dir820l
			holder.mImg.setImageResource(R.drawable.icon_dir820l); 
		else if( modelnameLower.contains("636") )
			holder.mImg.setImageResource(R.drawable.icon_dir636l); 
		else if( modelnameLower.contains("826") )
			holder.mImg.setImageResource(R.drawable.icon_dir826l); 
		else if( modelnameLower.contains("836") )
			holder.mImg.setImageResource(R.drawable.icon_dir836l); 
		else if( modelnameLower.contains("816lw") )
			holder.mImg.setImageResource(R.drawable.icon_dir816lw); 
		else if( modelnameLower.contains("816") )
			holder.mImg.setImageResource(R.drawable.icon_dir816l); 
		else if( modelnameLower.contains("862") )
			holder.mImg.setImageResource(R.drawable.icon_dir855l); 
		else if( modelnameLower.contains("880lw") )
			holder.mImg.setImageResource(R.drawable.icon_dir880lw); 
		else if( modelnameLower.contains("880") )
			holder.mImg.setImageResource(R.drawable.icon_dir880l); 
		else
			holder.mImg.setImageResource(R.drawable.icon_unknow_dev);
		}

		holder.mDevName.setText(deviceName);
		// Shown as model name, slash, mydlink number, e.g. "DIR-850L/12345".
		holder.mInfo.setText(modelname +"/" + Integer.toString(mydevice.getMydlinkno() ));
		
		boolean isOnline = mydevice.isOnline();

		// In tunnel-state mode a missing entry or a READY state draws ok and any other state draws
		// ng; outside it the device's online flag decides.
		if(mUpdateState){
			TunnelConnState iConnState = mMap.get(mydevice);
			if( iConnState == null || iConnState == TunnelConnState.TUNNEL_CONN_STATE_READY)// ready
				holder.mImgBtn.setImageResource(R.drawable.ok);
			else {
				holder.mImgBtn.setImageResource(R.drawable.ng);
			}
		}
		else if(isOnline)
			holder.mImgBtn.setImageResource(R.drawable.ok);
		else
			holder.mImgBtn.setImageResource(R.drawable.ng);
		
		// holder.isOnline always follows the device's online flag, even when the icon came from
		// the tunnel state.
		if(isOnline){
			holder.isOnline = true;
		}
		else{
			holder.isOnline = false;
		}
		
	}


	/**
	 * Cached child views of one row plus flags describing the device last bound to it; stored as
	 * the row view's tag.
	 */
	public class DataHolder
	{
		public ImageView mImg;
		public ImageButton mImgBtn;
		public TextView mDevName;
		public TextView mInfo;
		public boolean isMdnsDevice;
		public boolean isOnline;
	}
	
	/**
	 * Looks up a path in FM's icon map by the exact model name and decodes it through
	 * FM.getIconFromLocal. Any exception is logged and gives null, so the caller falls back to
	 * built-in icons. This includes new File throwing NullPointerException when the model has no
	 * map entry.
	 */
	Bitmap checkIconFromLocal( String modelname){	
		Bitmap retBitmap = null;
		String path = FM.getIconPaths().get(modelname);
			try {
				File f = new File(path);
				f.getCanonicalPath();
				retBitmap = FM.getIconFromLocal(path);

			} catch (Exception e) {
				Log.d("tag","getIconFromLocal exception "+e.getMessage());
			}
		return retBitmap;
	}
	

}
