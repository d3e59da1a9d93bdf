/*
 * Mutable holder for one volume entry of a root listing, filled through setters; only the volume
 * name, the id and the node names can be read back.
 */
package com.drarano.srd1.lib.protocol.drws.data;

import java.util.List;

/**
 * One volume of a ListRoot reply with the node names under it.
 */
public class DrwsRootInfo {
	String volname;
	String volid;
	String volstatus;
	int mode;
	Integer errno;
	List<String> nodeName;

	public String getVolname() {
		return volname;
	}

	public void setVolname(String volname) {
		this.volname = volname;
	}

	public String getVolid() {
		return volid;
	}

	public void setVolid(String volid) {
		this.volid = volid;
	}

	public void setVolstatus(String volstatus) {
		this.volstatus = volstatus;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setErrno(Integer errno) {
		this.errno = errno;
	}

	public List<String> getNodeName() {
		return nodeName;
	}

	/**
	 * Stores the list given, not a copy, so later changes to the caller's list show through
	 * getNodeName.
	 */
	public void setNodeName(List<String> nodeName) {
		this.nodeName = nodeName;
	}
}
