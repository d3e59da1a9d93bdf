package com.drarano.framework.protocol.exception;

/**
 * Distinct from java.net.SocketException despite the same simple name. An import of the wrong one
 * will compile but will not catch this type.
 */
public class SocketException extends Exception {

	private static final long serialVersionUID = 610990742871433683L;

	/**
	 * Constructs a new <code>SocketException</code> with null as its detail
	 * message. The cause is not initialized, and may subsequently be
	 * initialized by a call to {@link Throwable#initCause}.
	 */
	public SocketException() {
		super();
	}

	/**
	 * Constructs a new <code>SocketException</code> with the specified detail message.
	 * The cause is not initialized, and may subsequently be initialized by a
	 * call to {@link Throwable#initCause}.
	 * 
	 * @param message
	 *            the detail message. The detail message is saved for later
	 *            retrieval by the {@link Throwable#getMessage()} method.
	 */
	public SocketException(String message) {
		super(message);
	}

}
