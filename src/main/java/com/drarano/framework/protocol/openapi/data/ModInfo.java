/*
 * Stores a string of module IDs together with a list of maps, each map going from a string key to
 * a list of ModSet entries; both start empty.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModInfo {
	String mIds = "";
	List<Map<String, List<ModSet>>> Mods = new ArrayList<Map<String, List<ModSet>>>();

	public String getmIDs() {
		return mIds;
	}

	public void setmIDs(String mIDs) {
		this.mIds = mIDs;
	}

	public List<Map<String, List<ModSet>>> getMods() {
		return Mods;
	}

	public void setMods(List<Map<String, List<ModSet>>> mods) {
		this.Mods = mods;
	}
}
