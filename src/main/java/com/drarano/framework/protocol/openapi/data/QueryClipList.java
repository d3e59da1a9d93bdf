/*
 * Gathers the parameters for a clip list query: a list of mydlink IDs, two pairs of long bounds
 * (start_ts/end_ts and start_at/end_at), a page number, a sort field and a direction. Unset bounds
 * stay at 0 and page starts at 0, and no setter validates its input, so an end below its start or
 * a direction other than the default passes through unchanged.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;

public class QueryClipList 
{
	List<String> mydlink_ids      = new ArrayList<String>();
	long         start_ts         = 0;
	long         end_ts           = 0;
	long         start_at         = 0;
	long         end_at           = 0;
	int          page             = 0;
	/**
	 * Sorting defaults to the "updated_at" field in "DESC" order; both are plain strings that
	 * setSort and setDir overwrite without checks.
	 */
	String       sort             = "updated_at";
	String       dir              = "DESC";
	
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public long getEnd_at() {
		return end_at;
	}
	public void setEnd_at(long end_at) {
		this.end_at = end_at;
	}
	public long getEnd_ts() {
		return end_ts;
	}
	public void setEnd_ts(long end_ts) {
		this.end_ts = end_ts;
	}
	public List<String> getMydlink_ids() {
		return mydlink_ids;
	}
	public void setMydlink_ids(List<String> mydlink_ids) {
		this.mydlink_ids = mydlink_ids;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public long getStart_at() {
		return start_at;
	}
	public void setStart_at(long start_at) {
		this.start_at = start_at;
	}
	public long getStart_ts() {
		return start_ts;
	}
	public void setStart_ts(long start_ts) {
		this.start_ts = start_ts;
	}
	

}
