/*
 * Checked exception carrying only an optional detail message, passed unchanged to Exception.
 */
package com.drarano.mydlink.exception;

public class DeviceNotReadyException extends Exception {

	private static final long serialVersionUID = 3405257527286298994L;

	public DeviceNotReadyException() {
	}

	public DeviceNotReadyException(String detailMessage) {
		super(detailMessage);
	}
}
