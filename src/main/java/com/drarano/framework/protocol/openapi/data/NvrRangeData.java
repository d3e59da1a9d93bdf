/*
 * Carries a list of NvrContinuousRange objects, a hasMore flag and the mydlinkId they belong to.
 * Although the accessors are named getContinuousRange and setContinuousRange, they read and
 * replace this ranges list, not a single range.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;

public class NvrRangeData {
	List<NvrContinuousRange> ranges = new ArrayList<NvrContinuousRange>();
	boolean hasMore=false;
	String mydlinkId = "";

	public List<NvrContinuousRange> getContinuousRange() {
		return ranges;
	}

	public void setContinuousRange(List<NvrContinuousRange> range) {
		this.ranges = range;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public String getMydlinkId() {
		return mydlinkId;
	}

	public void setMydlinkId(String mydlinkId) {
		this.mydlinkId = mydlinkId;
	}
}
