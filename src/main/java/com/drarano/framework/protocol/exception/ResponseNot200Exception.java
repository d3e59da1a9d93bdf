package com.drarano.framework.protocol.exception;

/**
 * Checked exception with the default and message constructors only. Any cause has to be set
 * separately through initCause, at most once.
 */
public class ResponseNot200Exception extends Exception {
	private static final long serialVersionUID = 2994593072399200659L;

	/**
	 * Constructs a new <code>ResponseNot200Exception</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public ResponseNot200Exception() {
		super();
	}

	/**
	 * Constructs a new <code>ResponseNot200Exception</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public ResponseNot200Exception(String message) {
		super(message);
	}

}
