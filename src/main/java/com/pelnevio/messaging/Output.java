package com.pelnevio.messaging;

import java.util.Map;

/**
 * The reply to an Input sent by an Adaptor
 */
public interface Output {

    /**
     * @return the response body, or null if there was none
     */
    byte[] getOutput();

    /**
     * @return the payload of the input that produced this output
     */
    byte[] getAssociatedInput();

    /**
     * @return the size in bytes of the input's payload
     */
    int getInputSize();

    /**
     * @return the size in bytes of the response body
     */
    int getOutputSize();

    /**
     * @return the execution time in milliseconds
     */
    long getExecutionTime();

    /**
     * @return the response code
     */
    int getResponseCode();

    /**
     * @return whether the response code signifies success
     */
    boolean signifiesSuccess();

    /**
     * @return the logging info of the input that produced this output
     */
    String getLogInfo();

    /**
     * @return the content type of the response
     */
    String getContentType();

    /**
     * @return the response headers
     */
    Map<String, String> getResponseHeaders();
}
