/*
 * Checked exception whose two constructors create it either bare or with a detail message passed
 * to Exception.
 */
package com.drarano.mydlink.exception;

/* Response is not HTTP 200. */
public class ResponseNot200Exception extends Exception {

	private static final long serialVersionUID = 2994593072399200659L;

	public ResponseNot200Exception() {
	}

	public ResponseNot200Exception(String detailMessage) {
		super(detailMessage);
	}
}
