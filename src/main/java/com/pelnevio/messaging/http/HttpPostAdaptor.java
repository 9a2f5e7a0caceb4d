package com.pelnevio.messaging.http;

import com.pelnevio.messaging.Input;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class HttpPostAdaptor extends HttpPost {

    private Input input;
    
    /**
     * A null input is rejected with IllegalArgumentException.
     */
    public HttpPostAdaptor(final Input input) {
        if (input != null) {
            this.input = input;
            // Headers are copied before the entity is set; setHeader replaces any header of the
            // same name.
            super.setURI(this.input.getURI());
            //First of all, add the headers
            if (input.getHeaders() != null) {
                for (Map.Entry<String, String> entry : input.getHeaders().entrySet()) {
                    super.setHeader(entry.getKey(), entry.getValue());
                }
            }
            //Now the content!!
            if (this.input.getPayload() != null) {
                ByteArrayEntity baEntity = new ByteArrayEntity(this.input.getPayload());
                super.setEntity(baEntity);
                //@todo: Words should no doubt go here, or in the associated HttpOutput class about Gzip encoder
            }
        } else {
            throw new IllegalArgumentException("Input cannot be null");
        }
    }
    

}
