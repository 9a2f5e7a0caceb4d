package com.pelnevio.messaging;

/**
 * Sends an Input over a transport and returns what came back
 */
public interface Adaptor {

    /**
     * @param input The message to send
     * @return the reply
     * @throws InvocationException if the message could not be sent or the reply read
     */
    Output invoke(Input input) throws InvocationException;
}
