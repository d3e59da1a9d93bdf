/*
 * Binds a list of devices to list rows, each showing an icon, the model name, the mydlinkno and a
 * status button. Connection states are kept in a map keyed by device. updateDevice adds a device
 * not yet listed, stores its state and asks the list to redraw. getView then picks the ok image
 * only for the ready state.
 */
package com.drarano.srd1.app.shareport.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.TunnelWorker.TunnelConnState;
import com.drarano.mydlink.entity.Device;
import com.drarano.srd1.app.shareport.R;

import java.util.HashMap;
import java.util.List;

public class CopyOfDeviceAdapter extends BaseAdapter {
	List<Device> mDevs;
	LayoutInflater mInflater;
	boolean mIsOnline = false;
    /**
     * State per device; a device with no entry here is drawn as not ready.
     */
    public HashMap<Device, TunnelConnState> mMap;
	
	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	class DataHolder
	{
		 public ImageView mImg;
		 public TextView  mDevName;
		 public TextView  mInfo;
		 public ImageButton mImgBtn;
	}
	
	public CopyOfDeviceAdapter(Context context, List<Device> dev_lst )
	{
		mDevs = dev_lst;
		mInflater = LayoutInflater.from(context);	
        mMap = new HashMap<Device, TunnelWorker.TunnelConnState>();
	}
    
    /**
     * Matches by mydlinkno, not by object. If no listed device has dev's number, dev is appended
     * to the list itself, so that list must allow add. The state is stored under dev either way.
     * While the list is null nothing happens, not even the state update.
     */
    public void updateDevice(Device dev, TunnelConnState state)
    {
        boolean found = false;
        
        if ( mDevs != null )
        {
            for ( Device d : mDevs )
            {
                if ( d.get_mydlinkno() == dev.get_mydlinkno() )
                {
                    found = true;
                    break;
                }
            }

            if ( !found )
            {
                mDevs.add(dev);
            }

            mMap.put(dev, state);
            notifyDataSetChanged();
        }
    }
	
	/**
	 * mMap is not cleared, so states stored earlier stay in place for the new list.
	 */
	public void updateDevice(List<Device> dev_lst)
	{
		mDevs = dev_lst;		
		notifyDataSetChanged();		
	}

	@Override
	public int getCount() {
		
		// A null or empty list yields zero rows.
		if ( mDevs == null || mDevs.size() == 0) 
			return 0;
	
		return mDevs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every row, so callers must take devices from the list they supplied.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		DataHolder data;
				
		if ( convertView == null )
		{
			data = new DataHolder();	
			
			convertView = mInflater.inflate(R.layout.fileitem, null);
			data.mImg = (ImageView)convertView.findViewById(R.id.image1);
			data.mInfo = (TextView)convertView.findViewById(R.id.txtInfo);
			data.mDevName = (TextView)convertView.findViewById(R.id.txtName);
			data.mImgBtn = (ImageButton)convertView.findViewById(R.id.imgFavor);
			convertView.setTag(data);
		}
		else
		{
			data = (DataHolder)convertView.getTag();
		}
		
		Device dev = mDevs.get(position);
		
		data.mImg.setImageResource(R.drawable.mydlinkicon);
		data.mDevName.setText(dev.get_model().getValue());
		data.mInfo.setText(Integer.toString(dev.get_mydlinkno()));
        
        TunnelConnState state = mMap.get(dev);

        // Any state other than ready, including no entry at all, shows the ng image.
        if ( state != null && state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_READY )
            data.mImgBtn.setImageResource(R.drawable.ok);
        else
            data.mImgBtn.setImageResource(R.drawable.ng);
			
		return convertView;
	};

	
}
