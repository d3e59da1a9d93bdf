/*
 * Pairs a CScheduleInfo with a number, a fixed tag and a mydlinkId; the tag is final with no
 * setter, so every instance reports "C_Schedule".
 */
package com.drarano.framework.protocol.openapi.data;

public class CScheduleData {
	
	/**
	 * Defaults to 4, the same value AttributeInfo uses for CScheduleNo; setNo can change it
	 * without any check.
	 */
	int mNo = 4;
	final String tag = "C_Schedule";
	String mydlinkId = "";
	/**
	 * Created eagerly, so getScheduleInfo returns a non-null object unless setScheduleInfo is
	 * later given null.
	 */
	CScheduleInfo scheduleInfo = new CScheduleInfo();

	public CScheduleData()
	{
		
	}
	
	public CScheduleInfo getScheduleInfo() {
		return scheduleInfo;
	}
	public void setScheduleInfo(CScheduleInfo scheduleInfo) {
		this.scheduleInfo = scheduleInfo;
	}
		
	public void setNo(int mNo) {
		this.mNo = mNo;
	}
	public int getNo() {
		return mNo;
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
