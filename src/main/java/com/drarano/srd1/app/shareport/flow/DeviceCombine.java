/*
 * Carries an MdnsDevice list and a MyDlinkDevice list together as one value; the setters keep the
 * given list references as they are, and both start null.
 */
package com.drarano.srd1.app.shareport.flow;

import com.drarano.srd1.app.shareport.ctrl.MdnsDevice;
import com.drarano.srd1.app.shareport.ctrl.MyDlinkDevice;

import java.util.List;

public class DeviceCombine {
	List<MdnsDevice> mdnsDeviceList;
	List<MyDlinkDevice> mydlinkList;
	
	public List<MdnsDevice> getMdnsDeviceList()
	{
		return mdnsDeviceList;
	}
	
	public void setMdnsDeviceList(List<MdnsDevice> list)
	{
		mdnsDeviceList = list;
	}
	
	public List<MyDlinkDevice> getMydlinkList()
	{
		return mydlinkList;
	}
	
	public void setMydlinkList(List<MyDlinkDevice> list)
	{
		mydlinkList = list;
	}
}
