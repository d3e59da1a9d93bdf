/*
 * Wraps a list of DeviceService entries; the constructor starts it empty, and setDevServiceList
 * replaces the reference, null included.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;

public class DeviceServiceInfo
{
	List<DeviceService> devServiceList;
	
	public DeviceServiceInfo()
	{
		devServiceList = new ArrayList<DeviceService>();
	}
	
	public List<DeviceService> getDevServiceList()
	{
		return devServiceList;
	}
	
	public void setDevServiceList(List<DeviceService> devServiceList)
	{
		this.devServiceList = devServiceList;
	}
}
