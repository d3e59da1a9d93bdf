/*
 * Ties a module ID string to a list of ModSet entries; the ID starts empty and the list starts as
 * a new empty list.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;

public class ModActionInfo
{
	String moduleID = "";
	List<ModSet> moduleDataList = new ArrayList<ModSet>();

	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;
	}

	public String getModuleID() {
		return moduleID;
	}

	public void setModuleDataList(List<ModSet> moduleDataList) {
		this.moduleDataList = moduleDataList;
	}

	public List<ModSet> getModuleDataList() {
		return moduleDataList;
	}
}
