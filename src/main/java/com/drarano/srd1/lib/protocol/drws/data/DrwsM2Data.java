/*
 * Mutable holder for the first login reply, filled through setters by a parser and read through
 * getters by the login step that follows.
 */
package com.drarano.srd1.lib.protocol.drws.data;

/**
 * Login step 1 reply. The String fields start as the literal "", which callers compare by
 * reference to tell an unset value.
 */
public class DrwsM2Data {
	/**
	 * Only uid is public, so it can also be read or written without the accessors.
	 */
	public String uid = "";
	String status = "";
	long errno = 0;
	String challenge = "";
	String drwsVer = "";

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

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
	 * Takes a boxed Long and unboxes it into the primitive field, so a null argument throws
	 * NullPointerException.
	 */
	public void setErrno(Long errno) {
		this.errno = errno;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public String getDrwsVer() {
		return drwsVer;
	}

	public void setDrwsVer(String drwsVer) {
		this.drwsVer = drwsVer;
	}
}
