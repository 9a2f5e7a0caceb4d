package com.pelnevio.messaging;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * A very simple, bog-standard API for dealing with data input to a messaging system
 */
public class GenericInput implements Input  {
    
    /**
     * The byte based payload representation of this input message
     */
    private byte[] payload;
    
    private URI uri;
    
    private Map<String, String> headers;
    
    private String logInfo;
    
    
    /**
     * 
     * @param uri The URI that the message should be sent to (for example for HTTP, a URL will be appropriate)
     * @param payload The payload (will be stored as an array of bytes in the object)
     * @param headers A Map of headers in String String format (ie both key and value are Strings)
     * @param logInfo A String representing additional logging info which is useful as a point of reference between send and receipt
     */
    public GenericInput(final URI uri, final byte[] payload, final Map<String, String> headers, final String logInfo) {
        // setURI(URI) stores the reference as given, so a null URI is accepted here.
        this.setURI(uri);
        // A null payload leaves the field null, and getSize then reports 0.
        if (payload != null) this.setPayload(payload);
        // The map is kept as passed, not copied, so later changes by the caller show through
        // getHeaders.
        this.headers = headers;
        this.logInfo = logInfo;
    }
    
    
    /**
     * The payload must not be null; its bytes use the platform default charset.
     */
    public GenericInput(final String uri, final String payload, final Map<String, String> headers, final String logInfo) throws URISyntaxException {
        this(new URI(uri), payload.getBytes(), headers, logInfo);
    }

    /* (non-Javadoc)
     * @see com.pelnevio.messaging.Input#getHeaders()
     */
    public Map<String, String> getHeaders() {
        return this.headers;
    }
    
    /* (non-Javadoc)
     * @see com.pelnevio.messaging.Input#getPayload()
     */
    public byte[] getPayload() {
        return this.payload;
    }

    /* (non-Javadoc)
     * @see com.pelnevio.messaging.Input#getURI()
     */
    public URI getURI() {
        return this.uri;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /* (non-Javadoc)
     * @see com.pelnevio.messaging.Input#getSize()
     */
    public int getSize() {
        // Zero for both a null and an empty payload.
        return this.payload != null ? this.payload.length : 0;
    }

    /**
     * A malformed string surfaces as IllegalArgumentException, with the URISyntaxException as its
     * cause.
     */
    public void setURI(String uri) {
        try {
            this.uri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Cannot set uri", e);
        }
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }
    
    /* (non-Javadoc)
     * @see com.pelnevio.messaging.Input#getLogInfo()
     */
    public String getLogInfo() {
        return this.logInfo;
    }
    
    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }
    
}
