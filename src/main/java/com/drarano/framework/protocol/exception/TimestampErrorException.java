package com.drarano.framework.protocol.exception;

/**
 * Checked exception with a message-only API. No constructor takes a cause, so callers wrap with
 * initCause; keep the serialVersionUID stable.
 */
public class TimestampErrorException extends Exception {

	private static final long serialVersionUID = 3965220770719911481L;

	/**
	 * Constructs a new <code>TimestampErrorException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public TimestampErrorException() {
		super();
	}

	/**
	 * Constructs a new <code>TimestampErrorException</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public TimestampErrorException(String message) {
		super(message);
	}

}
