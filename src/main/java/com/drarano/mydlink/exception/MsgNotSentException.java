/*
 * Checked exception that adds no fields or behaviour to Exception beyond its two constructors.
 */
package com.drarano.mydlink.exception;

public class MsgNotSentException extends Exception {

	private static final long serialVersionUID = 7843712444830821996L;

	public MsgNotSentException() {
	}

	public MsgNotSentException(String detailMessage) {
		super(detailMessage);
	}
}
