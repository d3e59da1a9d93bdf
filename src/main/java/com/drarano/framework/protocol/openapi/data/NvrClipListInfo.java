/*
 * Holds one page of NvrBookmark clips plus a has_more flag; the flag starts as false and the list
 * starts empty.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;

public class NvrClipListInfo 
{
	boolean has_more = false;
	List<NvrBookmark> clipList = new ArrayList<NvrBookmark>();
	
	public List<NvrBookmark> getClipList() {
		return clipList;
	}
	public void setClipList(List<NvrBookmark> clipList) {
		this.clipList = clipList;
	}
	public boolean isHas_more() {
		return has_more;
	}
	public void setHas_more(boolean has_more) {
		this.has_more = has_more;
	}
	
}
