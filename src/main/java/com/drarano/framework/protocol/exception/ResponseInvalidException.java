package com.drarano.framework.protocol.exception;

/**
 * Checked exception holding an optional message and nothing else. No constructor takes a cause, so
 * wrapping another failure requires an explicit initCause call.
 */
public class ResponseInvalidException extends Exception {

    private static final long serialVersionUID = 8892643589837331782L;

    /**
     * Constructs a new <code>ResponseInvalidException</code> with null as its detail
     * message. The cause is not initialized, and may subsequently be
     * initialized by a call to {@link Throwable#initCause}.
     */
    public ResponseInvalidException() {
        super();
    }

    /**
     * Constructs a new <code>ResponseInvalidException</code> with the specified detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link Throwable#initCause}.
     *
     * @param message
     *            the detail message. The detail message is saved for later
     *            retrieval by the {@link Throwable#getMessage()} method.
     */
    public ResponseInvalidException(String message) {
        super(message);
    }

}
