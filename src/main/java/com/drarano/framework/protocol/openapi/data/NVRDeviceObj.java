/*
 * Groups two records, MPN and CNVR, that are both created when an NVRDeviceObj is built and
 * exposed as the public fields mpnObj and cnvrObj. MPN holds a Filter, which holds a FilterValue,
 * and each level creates its child eagerly, so the chain mpnObj.getFiler().getValue().getIds()
 * never meets null unless a setter stores one. All four nested classes are non-static inner
 * classes, so code outside NVRDeviceObj can only create one through an existing instance, as in
 * obj.new Filter().
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;

public class NVRDeviceObj
{
	public class MPN
	{
		String mydlinkId="";
		String type="";
		/**
		 * An int rather than a boolean; it starts at 0 and setEnabled accepts any value.
		 */
		int enabled = 0;
		String token ="";
		/**
		 * Named filer, not filter; its getter and setter keep that spelling.
		 */
		Filter filer = new Filter();
		
		public String getMydlinkId() {
			return mydlinkId;
		}
		public void setMydlinkId(String mydlinkId) {
			this.mydlinkId = mydlinkId;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public int getEnabled() {
			return enabled;
		}
		public void setEnabled(int enabled) {
			this.enabled = enabled;
		}
		public String getToken() {
			return token;
		}
		public void setToken(String token) {
			this.token = token;
		}
		public Filter getFiler() {
			return filer;
		}
		public void setFiler(Filter filer) {
			this.filer = filer;
		}
		
	}
	
	public class CNVR
	{
		/**
		 * Allowed as a static member of a non-static inner class because it is a compile-time
		 * constant string; it is also the default for plan.
		 */
		public static final String  EVENT_FREE = "cnvr-event-free";		
		String mydlinkId="";
		String plan=EVENT_FREE;		
		/**
		 * Defaults to 7, and expireTime, validThru and state all start at 0; the setters do not
		 * check their values.
		 */
		int space = 7;
		long expireTime = 0;
		long validThru = 0;
		int  state = 0;

		
		public String getMydlinkId() {
			return mydlinkId;
		}
		public void setMydlinkId(String mydlinkId) {
			this.mydlinkId = mydlinkId;
		}
		public String getPlan() {
			return plan;
		}
		public void setPlan(String plan) {
			this.plan = plan;
		}
		public int getSpace() {
			return space;
		}
		public void setSpace(int space) {
			this.space = space;
		}
		public long getExpireTime() {
			return expireTime;
		}
		public void setExpireTime(long expireTime) {
			this.expireTime = expireTime;
		}
		public long getValidThru() {
			return validThru;
		}
		public void setValidThru(long validThru) {
			this.validThru = validThru;
		}
		public int getState() {
			return state;
		}
		public void setState(int state) {
			this.state = state;
		}
		

	}
	
	public class Filter
	{
		boolean enable = false;
		FilterValue value = new FilterValue();
		
		
		public boolean isEnable() {
			return enable;
		}
		public void setEnable(boolean enable) {
			this.enable = enable;
		}
		public FilterValue getValue() {
			return value;
		}
		public void setValue(FilterValue value) {
			this.value = value;
		}
	}

	public class FilterValue
	{
		boolean sys = false;
		boolean srv = false;		
        /**
         * Starts as an empty list alongside two boolean flags that default to false.
         */
        List<Integer> ids = new ArrayList<Integer>(); 
        
        
		public boolean isSys() {
			return sys;
		}
		public void setSys(boolean sys) {
			this.sys = sys;
		}
		public boolean isSrv() {
			return srv;
		}
		public void setSrv(boolean srv) {
			this.srv = srv;
		}
		public List<Integer> getIds() {
			return ids;
		}
		public void setIds(List<Integer> ids) {
			this.ids = ids;
		}
        
	}
	
	/**
	 * Built together with the enclosing object, so both public records exist from construction on
	 * and can be swapped by plain assignment.
	 */
	public	MPN mpnObj = new MPN(); 
	public CNVR cnvrObj = new CNVR();
	
}
