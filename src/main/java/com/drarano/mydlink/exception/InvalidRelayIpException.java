/*
 * Plain checked exception that callers must catch or declare, optionally carrying a detail
 * message.
 */
package com.drarano.mydlink.exception;

public class InvalidRelayIpException extends Exception {

	private static final long serialVersionUID = 7099571921618485757L;

	public InvalidRelayIpException() {

	}

	public InvalidRelayIpException(String detailMessage) {
		super(detailMessage);
	}
}
