package com.pelnevio.messaging;

import java.net.URI;
import java.util.Map;

/**
 * Injects messages into a messaging system
 */
public interface InjectionService {

    /**
     * @param uri The URL that the message should be posted to
     * @param payload The payload to post
     * @param headers A Map of headers in String String format; may be null
     * @return the reply
     * @throws InvocationException if the message could not be posted or the reply read
     * @throws IllegalArgumentException if the URI or the payload is null
     */
    Output injectSingleMessageHTTP(URI uri, byte[] payload, Map<String, String> headers) throws InvocationException, IllegalArgumentException;
}
