/*
 * Mutable holder for one directory entry of a listing reply, filled field by field through setters
 * while the reply is parsed; the class has no getters.
 */
package com.drarano.srd1.lib.protocol.drws.data;

/**
 * One entry of a ListDir reply.
 */
public class DrwsDirInfo {
	String name;
	String date;
	String desp;
	String sda;
	long mode;
	int thumb;
	/**
	 * Integer rather than int, so an entry without an error number stays null.
	 */
	Integer errno;
	int count;

	public void setName(String name) {
		this.name = name;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDesp(String desp) {
		this.desp = desp;
	}

	public void setSda(String sda) {
		this.sda = sda;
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
}
