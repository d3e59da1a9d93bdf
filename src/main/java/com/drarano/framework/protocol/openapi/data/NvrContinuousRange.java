/*
 * Wraps a list of Long values, which starts empty; setContinuousRange replaces the reference.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.ArrayList;
import java.util.List;

public class NvrContinuousRange {
	List<Long> continuousRange = new ArrayList<Long>();

	public List<Long> getContinuousRange() {
		return continuousRange;
	}

	public void setContinuousRange(List<Long> continuousRange) {
		this.continuousRange = continuousRange;
	}
}
