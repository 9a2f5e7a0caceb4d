package com.pelnevio.messaging;

import java.net.URI;
import java.util.Map;

/**
 * A message to be sent by an Adaptor: where it goes, its headers and its payload
 */
public interface Input {

    /**
     * @return the headers to send with the message, in String String format; may be null
     */
    Map<String, String> getHeaders();

    /**
     * @return the payload as an array of bytes; may be null
     */
    byte[] getPayload();

    /**
     * @return the URI that the message should be sent to
     */
    URI getURI();

    /**
     * @return the size of the payload in bytes
     */
    int getSize();

    /**
     * @return additional logging info, a point of reference between send and receipt
     */
    String getLogInfo();
}
