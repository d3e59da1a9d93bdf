/*
 * Checked exception whose message constructor simply forwards its text to Exception.
 */
package com.drarano.mydlink.exception;

public class NetAccessException extends Exception {

	private static final long serialVersionUID = 1237092942660956918L;

	public NetAccessException() {
	}

	public NetAccessException(String detailMessage) {
		super(detailMessage);
	}
}
