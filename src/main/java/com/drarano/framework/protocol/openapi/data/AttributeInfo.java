/*
 * Holds seven integer settings with preset defaults and plain getters and setters, none of which
 * check their input. The defaults for RScheduleNo (3) and CScheduleNo (4) equal the default
 * numbers that RScheduleData and CScheduleData start with.
 */
package com.drarano.framework.protocol.openapi.data;

public class AttributeInfo
{
	 int groupBodyNo		 = 2;  
	 /**
	  * groupImgStartNo and groupImgEndNo default to 31 and 70, but neither setter checks that the
	  * start stays at or below the end.
	  */
	 int groupImgStartNo	 = 31;    
	 int groupImgEndNo		 = 70;
	 int groupImgCluster	 = 4;
	 int RScheduleNo		 = 3;
	 int CScheduleNo		 = 4;
	 int policyNo			 = 5;
		 
	public int getGroupBodyNo() {
		return groupBodyNo;
	}
	public void setGroupBodyNo(int groupBodyNo) {
		this.groupBodyNo = groupBodyNo;
	}
	public int getGroupImgStartNo() {
		return groupImgStartNo;
	}
	public void setGroupImgStartNo(int groupImgStartNo) {
		this.groupImgStartNo = groupImgStartNo;
	}
	public int getGroupImgEndNo() {
		return groupImgEndNo;
	}
	public void setGroupImgEndNo(int groupImgEndNo) {
		this.groupImgEndNo = groupImgEndNo;
	}
	public int getGroupImgCluster() {
		return groupImgCluster;
	}
	public void setGroupImgCluster(int groupImgCluster) {
		this.groupImgCluster = groupImgCluster;
	}
	public int getRScheduleNo() {
		return RScheduleNo;
	}
	public void setRScheduleNo(int rScheduleNo) {
		RScheduleNo = rScheduleNo;
	}
	public int getCScheduleNo() {
		return CScheduleNo;
	}
	public void setCScheduleNo(int cScheduleNo) {
		CScheduleNo = cScheduleNo;
	}
	public int getPolicyNo() {
		return policyNo;
	}
	public void setPolicyNo(int policyNo) {
		this.policyNo = policyNo;
	}
		
}
