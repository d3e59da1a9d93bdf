package com.drarano.framework.protocol.exception;

/**
 * Checked exception with the default and message constructors only. A cause must be attached
 * through initCause, because no constructor accepts one.
 */
public class UserInvalidException extends Exception {

	private static final long serialVersionUID = 2320699759642482890L;

	/**
	 * Constructs a new <code>UserInvalidException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public UserInvalidException() {
		super();
	}

	/**
	 * Constructs a new <code>UserInvalidException</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public UserInvalidException(String message) {
		super(message);
	}

}
