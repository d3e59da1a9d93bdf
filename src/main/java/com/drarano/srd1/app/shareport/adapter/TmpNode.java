/*
 * Plain data holder: volid starts as "0" and nodeName as an empty list; other fields keep
 * defaults.
 */
package com.drarano.srd1.app.shareport.adapter;

import java.util.ArrayList;
import java.util.List;

public class TmpNode{

	public String volid;
	String volname;
	String volstatus;
	String exist;
	public List<String> nodeName;
	int mode;
	
	public TmpNode(){
		volid = "0";
		nodeName = new ArrayList<String>();
	}
}
