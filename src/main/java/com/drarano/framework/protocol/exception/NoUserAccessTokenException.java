package com.drarano.framework.protocol.exception;

/**
 * Checked exception with only the default and message constructors. Keep the serialVersionUID
 * unchanged so serialized forms stay compatible across builds.
 */
public class NoUserAccessTokenException extends Exception {

	private static final long serialVersionUID = 6049046867863220647L;

	/**
	 * Constructs a new <code>NoUserAccessTokenException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public NoUserAccessTokenException() {
		super();
	}

	/**
	 * Constructs a new <code>NoUserAccessTokenException</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public NoUserAccessTokenException(String message) {
		super(message);
	}

}
