/*
 * Holds a preview's actual start time, an image URL string and an NvrStoryBoard, which is created
 * eagerly so the getter is non-null by default.
 */
package com.drarano.framework.protocol.openapi.data;

public class NvrPreview {
	long actualStartTime = 0;
	String urlOfPreviewImg = "";
	NvrStoryBoard storyboard = new NvrStoryBoard();

	public long getActualStartTime() {
		return actualStartTime;
	}

	public void setActualStartTime(long actualStartTime) {
		this.actualStartTime = actualStartTime;
	}

	public String getUrlOfPreviewImg() {
		return urlOfPreviewImg;
	}

	public void setUrlOfPreviewImg(String urlOfPreviewImg) {
		this.urlOfPreviewImg = urlOfPreviewImg;
	}

	public NvrStoryBoard getStoryboard() {
		return storyboard;
	}

	public void setStoryboard(NvrStoryBoard storyboard) {
		this.storyboard = storyboard;
	}
}
