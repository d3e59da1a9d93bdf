/*
 * Checked exception of this package, distinct from java.net.SocketException, carrying only an
 * optional detail message.
 */
package com.drarano.mydlink.exception;

public class SocketException extends Exception {

	private static final long serialVersionUID = 610990742871433683L;

	public SocketException() {

	}

	public SocketException(String detailMessage) {
		super(detailMessage);
	}
}
