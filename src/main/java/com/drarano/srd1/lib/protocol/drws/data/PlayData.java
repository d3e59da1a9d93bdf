/*
 * Mutable record of one song entry: name, folder, volume, size and date have getters, while play
 * count and rating are write-only here.
 */
package com.drarano.srd1.lib.protocol.drws.data;

/**
 * One song of a playlist; path is the decoded parent folder. The field names are JSON keys.
 */
public class PlayData {
	String song;
	String path;
	/**
	 * Set through setPlayCnt, so the accessor name differs from the field, and the JSON key is
	 * count.
	 */
	int count;
	int rate;
	String volid;
	String size;
	String date;

	public String getSong() {
		return song;
	}

	public void setSong(String song) {
		this.song = song;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPlayCnt(int count) {
		this.count = count;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public String getVolid() {
		return volid;
	}

	public void setVolid(String volid) {
		this.volid = volid;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
