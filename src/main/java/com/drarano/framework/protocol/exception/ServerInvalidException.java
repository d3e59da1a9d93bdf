package com.drarano.framework.protocol.exception;

/**
 * Checked exception holding an optional message. Keep the serialVersionUID fixed so serialized
 * instances remain readable after the class changes.
 */
public class ServerInvalidException extends Exception {

	private static final long serialVersionUID = -1995256278426449169L;

	/**
	 * Constructs a new <code>ServerInvalidException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public ServerInvalidException() {
		super();
	}

	/**
	 * Constructs a new <code>ServerInvalidException</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public ServerInvalidException(String message) {
		super(message);
	}

}
