/*
 * A named playlist that keeps its entries in insertion order. Entries are added, removed by
 * identity or cleared, and getPlayDataList hands out the list itself.
 */
package com.drarano.srd1.lib.protocol.drws.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist. It is written to the device with Gson and read back by DrwsParser, so the field
 * names are the JSON keys of the .dpl file.
 */
public class PlayList {
	String ver;
	String date;
	String listname;
	List<PlayData> list = new ArrayList<PlayData>();

	public void setVer(String ver) {
		this.ver = ver;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getListName() {
		return listname;
	}

	public void setListName(String listname) {
		this.listname = listname;
	}

	/**
	 * Returns the internal list, not a copy, so changes made by the caller alter this playlist.
	 */
	public List<PlayData> getPlayDataList() {
		return list;
	}

	public void addData(PlayData data) {
		list.add(data);
	}

	/**
	 * Removes this very instance, not an equal one.
	 */
	public void delData(PlayData data) {
		// When the same instance was added twice, only its first occurrence is removed.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == data) {
				list.remove(i);
				return;
			}
		}
	}

	public void clearData() {
		list.clear();
	}
}
