package com.drarano.framework.protocol.exception;

/**
 * Checked exception that carries only an optional message. The serialVersionUID must stay fixed,
 * or previously serialized instances will fail to deserialize.
 */
public class NoRedirectAddressException extends Exception {
	private static final long serialVersionUID = 4920644702042413599L;

	/**
	 * Constructs a new <code>NoRedirectAddressException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public NoRedirectAddressException() {
		super();
	}

	/**
	 * Constructs a new <code>NoRedirectAddressException</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public NoRedirectAddressException(String message) {
		super(message);
	}

}
