package com.drarano.mydlink.exception;

/* Request was not successful - HTTP 401, access denied. */
public class Response401Exception extends Exception {

	private static final long serialVersionUID = 6684077093667429816L;

	public Response401Exception() {
	}

	/**
	 * The message is passed unchanged to Exception; no status code is stored.
	 */
	public Response401Exception(String detailMessage) {
		super(detailMessage);
	}
}
