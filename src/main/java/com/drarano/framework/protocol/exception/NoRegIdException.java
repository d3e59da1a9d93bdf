package com.drarano.framework.protocol.exception;

/**
 * Checked exception with a message-only API. Code that needs the underlying cause must call
 * initCause before throwing, because no constructor accepts one.
 */
public class NoRegIdException extends Exception {

    private static final long serialVersionUID = -9095718616172280728L;

    /**
     * Constructs a new <code>NoRegIdException</code> with null as its detail
     * message. The cause is not initialized, and may subsequently be
     * initialized by a call to {@link Throwable#initCause}.
     */
    public NoRegIdException() {
        super();
    }

    /**
     * Constructs a new <code>NoRegIdException</code> with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link Throwable#initCause}.
     *
     * @param message
     *            the detail message. The detail message is saved for later
     *            retrieval by the {@link Throwable#getMessage()} method.
     */
    public NoRegIdException(String message) {
        super(message);
    }

}
