package com.drarano.framework.protocol.exception;

/**
 * Checked exception that carries only a message. There is no constructor that takes a cause, so a
 * wrapped failure must be attached afterwards with initCause.
 */
public class NetAccessException extends Exception {

    private static final long serialVersionUID = 1237092942660956918L;

    /**
     * Constructs a new <code>NetAccessException</code> with null as its detail
     * message. The cause is not initialized, and may subsequently be
     * initialized by a call to {@link Throwable#initCause}.
     */
    public NetAccessException() {
        super();
    }

    /**
     * Constructs a new <code>NetAccessException</code> with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link Throwable#initCause}.
     *
     * @param message
     *            the detail message. The detail message is saved for later
     *            retrieval by the {@link Throwable#getMessage()} method.
     */
    public NetAccessException(String message) {
        super(message);
    }

}
