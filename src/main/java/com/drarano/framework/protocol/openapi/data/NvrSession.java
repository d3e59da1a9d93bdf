/*
 * Records a session string, a start_ts long and a mydlinkId; the strings start empty and start_ts
 * starts at 0.
 */
package com.drarano.framework.protocol.openapi.data;

public class NvrSession {
	

	String mydlinkId = "";
	String session = "";
	long start_ts = 0;
	
	public String getSession() {
		return session;
	}
	public void setSession(String session) {
		this.session = session;
	}
	public long getStart_ts() {
		return start_ts;
	}
	public void setStart_ts(long start_ts) {
		this.start_ts = start_ts;
	}
	public String getMydlinkId() {
		return mydlinkId;
	}
	public void setMydlinkId(String mydlinkId) {
		this.mydlinkId = mydlinkId;
	}
	
}
