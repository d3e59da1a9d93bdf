/*
 * Checked exception type with a no-argument constructor and one taking a detail message for
 * Exception.
 */
package com.drarano.mydlink.exception;

public class FailConnectRelayServerException extends Exception {

	private static final long serialVersionUID = 257999347140998956L;

	public FailConnectRelayServerException() {
	}

	public FailConnectRelayServerException(String detailMessage) {
		super(detailMessage);
	}
}
