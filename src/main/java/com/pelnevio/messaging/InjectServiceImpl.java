/*
 * Wraps a URI, payload and optional headers in a GenericInput with no log info, posts it through
 * one HTTPAdaptor held by this service, and returns the adaptor's output.
 */
package com.pelnevio.messaging;

import com.pelnevio.messaging.http.HTTPAdaptor;

import java.net.URI;
import java.util.Map;

public class InjectServiceImpl implements InjectionService {

    // One adaptor per service, so calls reuse its pooled connections.
    private final HTTPAdaptor httpAdaptor = new HTTPAdaptor();

    public Output injectSingleMessageHTTP(URI uri, byte[] payload, Map<String, String> headers) throws InvocationException, IllegalArgumentException {
        // Headers may be null; only a missing URI or payload is rejected.
        if (uri == null || payload == null) throw new IllegalArgumentException("URI and payload must be defined");
        Input inputMsg = new GenericInput(uri, payload, headers, null);
        return httpAdaptor.invoke(inputMsg);
        
    }

    
}
