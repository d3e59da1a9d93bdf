/*
 * One key with two value forms, a single string and a list of integers, both starting empty;
 * nothing here requires that only one of them be filled.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;

public class ModSet {
	String ModKey = "";
	String ModData = "";
	List<Integer> ModDataList = new ArrayList<Integer>();
	
	public String getModKey() {
		return ModKey;
	}
	public void setModKey(String modKey) {
		ModKey = modKey;
	}
	public String getModData() {
		return ModData;
	}
	public void setModData(String modData) {
		ModData = modData;
	}
	public List<Integer> getModDataList() {
		return ModDataList;
	}
	public void setModDataList(List<Integer> modDataList) {
		ModDataList = modDataList;
	}
}
