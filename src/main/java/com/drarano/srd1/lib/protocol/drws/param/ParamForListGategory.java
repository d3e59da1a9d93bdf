/*
 * Arguments of a category listing: the filter and the paging values.
 */
package com.drarano.srd1.lib.protocol.drws.param;

/**
 * filter is photo, music, movie or document; maxCount 0 sends no paging parameters.
 */
public class ParamForListGategory {
	public String filter;
	public int pageOffset, maxCount;
}
