package com.drarano.framework.protocol.exception;

/**
 * Checked exception with no fields of its own, so callers must declare or catch it. Only the
 * no-argument and message constructors exist; a cause has to be attached through initCause.
 */
public class ConflictException extends Exception {
	private static final long serialVersionUID = -8361650013331344472L;

	/**
	 * Constructs a new <code>ConflictException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public ConflictException() {
		super();
	}

	/**
	 * Constructs a new <code>ConflictException</code> with the specified
	 * detail message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public ConflictException(String message) {
		super(message);
	}

}
