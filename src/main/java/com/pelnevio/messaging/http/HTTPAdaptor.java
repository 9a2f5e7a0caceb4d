/*
 * Posts an Input as an HTTP POST and wraps the response, with its elapsed time in milliseconds, in
 * an HttpOutput. Each thread lazily gets its own client and pooled connection manager, all built
 * from one static parameter set and an http-only scheme registry. Any failure is logged, the
 * request aborted, and the error rethrown as InvocationException.
 */
package com.pelnevio.messaging.http;

import com.pelnevio.messaging.Adaptor;
import com.pelnevio.messaging.Input;
import com.pelnevio.messaging.InvocationException;
import com.pelnevio.messaging.Output;
import com.pelnevio.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Simple implementation of the adaptor interface, posting input messages over HTTP.
 */
public class HTTPAdaptor implements Adaptor {

    
    private static final HttpParams HTTP_PARAMS;
    
    private static final SchemeRegistry REG;
    
    private static final Scheme HTTP;
    
    /**
     * An instance field, so each adaptor and thread pair gets a separate client and connection
     * pool.
     */
    ThreadLocal<HttpClient> threadLocalClient = new ThreadLocal<HttpClient>();
    
    
    static  {
        HTTP_PARAMS = new BasicHttpParams();
        REG = new SchemeRegistry();
        HTTP =  new Scheme("http", new PlainSocketFactory(), 80);
        REG.register(HTTP);
        
        // Per connection manager: at most 10 pooled connections, 1 per route, and a 5000 ms wait
        // for a free connection.
        ConnManagerParams.setMaxTotalConnections(HTTP_PARAMS, 10);
        ConnManagerParams.setTimeout(HTTP_PARAMS, 5000);
        ConnManagerParams.setMaxConnectionsPerRoute(HTTP_PARAMS, new ConnPerRouteBean(1));
    }

    
    /**
     * Returns the HTTP client of the current thread, creating it on first use.
     * 
     * @return the thread's HTTP client
     */
    private HttpClient getClient() {
        // The first call on a thread builds the client; later calls on that thread reuse it.
        if (this.threadLocalClient.get() == null) {
        this.threadLocalClient.set(new DefaultHttpClient(new ThreadSafeClientConnManager(HTTP_PARAMS, REG), HTTP_PARAMS));
        }
        return this.threadLocalClient.get();
    }
    
    /* (non-Javadoc)
     * @see com.pelnevio.messaging.Adaptor#invoke(com.pelnevio.messaging.Input)
     */
    public Output invoke(Input input) throws InvocationException {
        HttpPost httpPost = new HttpPostAdaptor(input);
        long startTime = System.nanoTime();
        try {
            HttpResponse response = this.getClient().execute(httpPost);
            // Integer division truncates, so 2,750,000 ns elapsed gives 2 ms.
            long executionTime = Math.round((System.nanoTime() - startTime) / 1000000); 
            // HttpOutput reads and closes the response body, so a failure while reading is caught
            // below too.
            return new HttpOutput(response, executionTime, input);
        } catch (Throwable t) {
            Logger.error(this, "Error doing HTTP invoke", t);
            // Abort the request so its connection is not left in use after the failure.
            httpPost.abort();
            throw new InvocationException("Error invoking " + httpPost.getURI(), t);
        }
    }

}
