/*
 * Arguments of a file listing: location, sort, a type filter and paging.
 */
package com.drarano.srd1.lib.protocol.drws.param;

/**
 * pageOffset is a 1-based page number; 0 sends no paging parameters.
 */
public class ParamForListFile {
	public String volid, path, sortOrder, sortType, filterType;
	public int pageOffset, maxCount;
}
