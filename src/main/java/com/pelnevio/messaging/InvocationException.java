package com.pelnevio.messaging;

/**
 * Thrown when a message could not be sent or its reply read
 */
public class InvocationException extends Exception {

    /**
     * @param message A description of what failed
     * @param cause The underlying error
     */
    public InvocationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
