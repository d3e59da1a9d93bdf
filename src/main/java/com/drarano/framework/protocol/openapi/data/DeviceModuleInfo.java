/*
 * Groups a mydlinkno with three lists: module IDs, VM entries and ModuleInfo entries. Each list
 * starts empty, and each setter replaces the list reference outright.
 */
package com.drarano.framework.protocol.openapi.data;

import com.drarano.framework.protocol.entity.ModuleInfo;
import com.drarano.framework.protocol.entity.VM;

import java.util.ArrayList;
import java.util.List;

public class DeviceModuleInfo {
	/**
	 * Boxed Integer with no initializer, so it is null until setMydlinkno runs.
	 */
	Integer mydlinkno;
    List<Integer> mIDList = new ArrayList<>();
	List<VM> virtualModuleList = new ArrayList<>();
	List<ModuleInfo> ModuleInfoList = new ArrayList<>();
	
	public void setModuleIDList(List<Integer> mIDList) {
		this.mIDList = mIDList;
	}
	public List<Integer> getModuleIDList() {
		return mIDList;
	}
	
	public void setVirtualModuleList(List<VM> virtualModuleList) {
		this.virtualModuleList = virtualModuleList;
	}
	public List<VM> getVirtualModuleList() {
		return virtualModuleList;
	}
	
	public void setModuleInfoList(List<ModuleInfo> ModuleInfoList) {
		this.ModuleInfoList = ModuleInfoList;
	}
	public List<ModuleInfo> getModuleInfoList() {
		return ModuleInfoList;
	}

	/**
	 * Unboxes to int, so calling this before setMydlinkno, or after passing it null, throws
	 * NullPointerException.
	 */
	public int getMydlinkno() {
		return mydlinkno;
	}
	public void setMydlinkno(Integer mydlinkno) {
		this.mydlinkno = mydlinkno;
	}
}
