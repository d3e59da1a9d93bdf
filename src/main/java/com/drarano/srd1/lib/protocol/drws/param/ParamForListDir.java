/*
 * Arguments of a directory listing: location, sort order and type, and paging.
 */
package com.drarano.srd1.lib.protocol.drws.param;

public class ParamForListDir {
	public String volid, path, sortOrder, sortType;
	public int pageOffset, maxCount;
}
