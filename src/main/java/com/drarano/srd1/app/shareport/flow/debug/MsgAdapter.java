/*
 * Feeds DebugPacket entries to an Android list view as single-type rows that show a time stamp, a
 * header and a coloured description. Packets are appended through addPacket or dropped through
 * clear, and each of these then calls onChanged on every registered observer so the list redraws.
 * Row times are remembered per position in timeMap, so a redraw shows the same stamp.
 */
package com.drarano.srd1.app.shareport.flow.debug;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarano.srd1.app.shareport.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class MsgAdapter implements ListAdapter {
	private Context context;
	private LinkedList<DataSetObserver> observers = new LinkedList<DataSetObserver>();
	private LinkedList<DebugPacket> packetList;
	private List<String> timeList = new ArrayList<String>();
	HashMap<Integer, String> timeMap = new HashMap<Integer, String>();
	private DataHolder holder;
	
	public MsgAdapter(Context context)
	{
		this.context = context;
		packetList = new LinkedList<DebugPacket>();
	}
	
	/**
	 * The given list is used directly, so later changes the caller makes to it appear in the
	 * adapter without notifying observers.
	 */
	public MsgAdapter(Context context, LinkedList<DebugPacket> packetList)
	{
		this.context = context;
		this.packetList = packetList;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows are enabled only for positions inside the list.
		if(position >= 0 && position < packetList.size())
			return true;
		return false;
	}

	@Override
	public int getCount() {
		return packetList.size();
	}

	@Override
	public Object getItem(int position) {
		return packetList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row inflates debug_item and caches its three TextViews in a DataHolder tag; a
		// recycled row reuses that tag and skips the findViewById lookups.
		if(convertView == null)
		{
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.debug_item, null);
	        
	        holder = new DataHolder();
	        holder.mTime = (TextView)convertView.findViewById(R.id.item_timer);
	        holder.mHeader = (TextView)convertView.findViewById(R.id.item_header);
	        holder.mContent = (TextView)convertView.findViewById(R.id.item_desc);
	        
	        convertView.setTag(holder);
		}
		else{
			holder = (DataHolder)convertView.getTag();
		}
        // The time of a row is fixed the first time the row is shown
        String time = timeMap.get(position);
        // Keyed by position rather than by packet, so the stamp is when the row was first drawn,
        // not when the packet arrived; e.g. a packet added at 10:00 but first scrolled into view
        // at 10:05 shows 10:05.
        if(time == null)
        {
	        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	        time = df.format(new Date());
	        timeMap.put(position, time);
	        holder.mTime.setText("["+time+"]");
        }
        else
        {
        	holder.mTime.setText("["+time+"]");
        }
        DebugPacket packet = packetList.get(position);
        if(packet != null)
        {
        	if(holder.mHeader != null)
        	{
        		// The header is blanked when either header or description is null, so a packet
        		// without text shows no header.
        		if(packet.header == null || packet.description == null){
        			holder.mHeader.setText("");
        		}else{
        			holder.mHeader.setText(packet.header);
        		}
        	}
        	if(holder.mContent != null)
        	{
        		holder.mContent.setText(packet.description);
        	}
        	// INFO is blue, WRAN magenta, ERROR red, and NORMAL or a null level black; setting a
        	// colour every time also replaces a colour left on a recycled row.
        	if(packet.level == DebugPacket.LEVEL.INFO)
        	{
        		holder.mContent.setTextColor(Color.BLUE);
        	}
        	else if(packet.level == DebugPacket.LEVEL.WRAN)
        	{
        		holder.mContent.setTextColor(Color.MAGENTA);
        	}
        	else if(packet.level == DebugPacket.LEVEL.ERROR)
        	{
        		holder.mContent.setTextColor(Color.RED);
        	}
        	else
        	{
        		holder.mContent.setTextColor(Color.BLACK);
        	}
        }
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return packetList.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		ListIterator<DataSetObserver> iterator = observers.listIterator();
		while(iterator.hasNext())
		{
			// Every registered entry equal to the observer is removed, so one registered twice is
			// fully dropped.
			if(iterator.next().equals(observer))
			{
				iterator.remove();
			}
		}
	}
	
	public void addPacket(DebugPacket packet)
	{
		packetList.add(packet);
		for(DataSetObserver observer : observers)
		{
			observer.onChanged();
		}
	}
	
	class DataHolder{
		public TextView mTime;
		public TextView mHeader;
		public TextView mContent;
	}

	public void clear()
	{
		timeList.clear();
		// Emptying timeMap lets packets added after a clear get fresh stamps instead of those of
		// the positions they reuse.
		timeMap.clear();
		packetList.clear();
		for(DataSetObserver observer : observers)
		{
			observer.onChanged();
		}
	}
}
