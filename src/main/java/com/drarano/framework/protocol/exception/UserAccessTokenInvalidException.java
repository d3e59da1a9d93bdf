package com.drarano.framework.protocol.exception;

/**
 * Checked exception carrying only an optional message. The fixed serialVersionUID keeps previously
 * serialized instances compatible with this class.
 */
public class UserAccessTokenInvalidException extends Exception {

	private static final long serialVersionUID = -8704547622385434711L;

	/**
	 * Constructs a new <code>UserAccessTokenInvalidException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public UserAccessTokenInvalidException() {
		super();
	}

	/**
	 * Constructs a new <code>UserAccessTokenInvalidException</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public UserAccessTokenInvalidException(String message) {
		super(message);
	}

}
