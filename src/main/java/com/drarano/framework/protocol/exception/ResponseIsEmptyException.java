package com.drarano.framework.protocol.exception;

/**
 * Checked exception that carries only a message. Changing the serialVersionUID breaks
 * deserialization of instances that were serialized earlier.
 */
public class ResponseIsEmptyException extends Exception {

	private static final long serialVersionUID = 6270996349631547490L;

	/**
	 * Constructs a new <code>ResponseIsEmptyException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public ResponseIsEmptyException() {
		super();
	}

	/**
	 * Constructs a new <code>ResponseIsEmptyException</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public ResponseIsEmptyException(String message) {
		super(message);
	}

}
