/*
 * Reports one clip's state: its bookmark ID, how it is generated, its progress and a path string.
 * The defaults are type standrad and status failed, so an object whose status was never set reads
 * as failed rather than in progress.
 */
package com.drarano.framework.protocol.openapi.data;

import com.drarano.framework.protocol.openapi.data.NvrData.ClipGenType;
import com.drarano.framework.protocol.openapi.data.NvrData.ClipStatus;

public class NvrClipStatus {
	String         bookmarkId  = "";
	ClipGenType    type        = ClipGenType.standrad;
	/**
	 * Starts as failed (value -1) rather than inProgress (value 0).
	 */
	ClipStatus     status      = ClipStatus.failed;
	String         path        = "";
	
	public String getBookmarkId() {
		return bookmarkId;
	}
	public void setBookmarkId(String bookmarkId) {
		this.bookmarkId = bookmarkId;
	}
	public ClipGenType getType() {
		return type;
	}
	public void setType(ClipGenType type) {
		this.type = type;
	}
	public ClipStatus getStatus() {
		return status;
	}
	public void setStatus(ClipStatus status) {
		this.status = status;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
