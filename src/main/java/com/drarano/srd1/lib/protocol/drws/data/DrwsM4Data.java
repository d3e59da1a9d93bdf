/*
 * Mutable holder for the second login reply, filled through setters by a parser; status, error
 * number and key can be read back.
 */
package com.drarano.srd1.lib.protocol.drws.data;

/**
 * Login step 2 reply. The key starts as the literal "", which callers compare by reference to tell
 * a missing key.
 */
public class DrwsM4Data {
	String status = "";
	long errno = 0;
	String id = "";
	String key = "";

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getErrno() {
		return errno;
	}

	/**
	 * Unboxes the Long, so a null argument throws NullPointerException.
	 */
	public void setErrno(Long errno) {
		this.errno = errno;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
