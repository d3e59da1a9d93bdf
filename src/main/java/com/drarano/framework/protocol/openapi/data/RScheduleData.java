/*
 * Counterpart of CScheduleData with the default number 3 and the fixed tag "R_Schedule", holding
 * an RScheduleInfo together with a mydlinkId.
 */
package com.drarano.framework.protocol.openapi.data;

public class RScheduleData {
	
	/**
	 * Defaults to 3, matching AttributeInfo's default RScheduleNo; setNo overwrites it without
	 * checks, while the tag below has no setter.
	 */
	int mNo = 3;
	final String tag = "R_Schedule";
	String mydlinkId = "";
	RScheduleInfo scheduleInfo = new RScheduleInfo();

	public RScheduleData()
	{
		
	}
	
	public int getNo() {
		return mNo;
	}
	public void setNo(int mNo) {
		this.mNo = mNo;
	}
	public RScheduleInfo getScheduleInfo() {
		return scheduleInfo;
	}
	public void setScheduleInfo(RScheduleInfo scheduleInfo) {
		this.scheduleInfo = scheduleInfo;
	}
	public String getMydlinkId() {
		return mydlinkId;
	}
	public void setMydlinkId(String mydlinkId) {
		this.mydlinkId = mydlinkId;
	}
	public String getTag() {
		return tag;
	}
}
