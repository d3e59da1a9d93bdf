/*
 * Checked exception holding nothing but an optional detail message handed to the superclass.
 */
package com.drarano.mydlink.exception;

public class MaxConnException extends Exception {

	private static final long serialVersionUID = 6275816605406382072L;

	public MaxConnException() {
	}

	public MaxConnException(String detailMessage) {
		super(detailMessage);
	}
}
