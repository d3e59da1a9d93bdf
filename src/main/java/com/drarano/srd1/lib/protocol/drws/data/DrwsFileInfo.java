/*
 * Mutable record of one file or folder entry, filled through setters as a reply or local row is
 * read. Only the identifying and display fields have getters; the rest are stored but not read
 * back here.
 */
package com.drarano.srd1.lib.protocol.drws.data;

/**
 * One entry of a ListFile or ListCategory reply, or one local file row. The type is tested with
 * contains(), so the two type values must not contain each other. The date is in epoch seconds.
 */
public class DrwsFileInfo {
	public static final String TYPE_FILE = "0";
	public static final String TYPE_FOLDER = "1";

	String name;
	String volid;
	/**
	 * Kept as the raw string of the reply rather than an enum, so unexpected values pass through
	 * unchanged.
	 */
	String type;
	String desp;
	String path;
	/**
	 * Size and date are kept as the text received, so numeric sorting or comparison needs parsing
	 * first.
	 */
	String size;
	String date;
	long mode;
	int thumb;
	/**
	 * Null when the entry carried no error number.
	 */
	Integer errno;
	int count;
	boolean fav;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVolid() {
		return volid;
	}

	public void setVolid(String volid) {
		this.volid = volid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDesp(String desp) {
		this.desp = desp;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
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

	public void setMode(long mode) {
		this.mode = mode;
	}

	public void setThumb(int thumb) {
		this.thumb = thumb;
	}

	public void setErrno(Integer errno) {
		this.errno = errno;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setFav(boolean fav) {
		this.fav = fav;
	}
}
