/*
 * Checked exception with no extra state; Exception stores the optional detail message.
 */
package com.drarano.mydlink.exception;

public class ResponseIsEmptyException extends Exception {

	private static final long serialVersionUID = 6270996349631547490L;

	public ResponseIsEmptyException() {
	}

	public ResponseIsEmptyException(String detailMessage) {
		super(detailMessage);
	}
}
