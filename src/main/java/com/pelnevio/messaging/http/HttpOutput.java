package com.pelnevio.messaging.http;

import com.pelnevio.messaging.Input;
import com.pelnevio.messaging.Output;
import com.pelnevio.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * A simple implementiton of an Output data holder More suitable for HTTP
 * 
 * @todo: convert the way that headers are stored - we should move away from
 * lowercase and use the Apache commons Map impl
 */
public class HttpOutput implements Output {

	/**
	 * The response body
	 */
	private byte[] output;

	/**
	 * The execution time (if available)
	 */
	private long executionTime;

	/**
	 * The response code
	 */
	private int responseCode;

	/**
	 * The message that generated this output
	 */
	private Input associatedInput;

	/**
	 * The response headers
	 */
	private Map<String, String> responseHeaders;

	/**
	 * Simple contrstuctor which takes the response and the execution time and
	 * builds the output model.
	 * 
	 * @param httpResponse
	 * @param executionTime
	 * @param input
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public HttpOutput(final HttpResponse httpResponse,
			final long executionTime, final Input input)
			throws IllegalArgumentException, IOException {
		this.executionTime = executionTime;
		this.associatedInput = input;
		// With a null response the code stays 0, and the headers and body stay null.
		if (httpResponse != null) {
			// Firstly load the response headers
			this.responseHeaders = new TreeMap<String, String>();
			HeaderIterator hi = httpResponse.headerIterator();
			Header header = null;
			while (hi.hasNext()) {
				header = hi.nextHeader();
				// Keys are lower-cased so lookups like "content-type" ignore the server's casing;
				// a repeated header name keeps only its last value.
				responseHeaders.put(header.getName().toLowerCase(),
						header.getValue());
			}
			// Now the response code
			this.responseCode = httpResponse.getStatusLine().getStatusCode();
			// Now the response payload if there is one

			// A response should have an entity
			HttpEntity entity = httpResponse.getEntity();
			InputStream instream = null;
			if (entity != null) {
				try {
					Logger.debug(this, "Got a response entity");
					instream = entity.getContent();
					// The body is kept byte for byte, whatever its encoding or line endings.
					this.output = instream.readAllBytes();
				} finally {
					Logger
							.debug(this,
									"Closing the input stream and releasing resources");
					instream.close();
					Logger.debug(this, "After: instream.close();");
					entity.consumeContent();
					Logger.debug(this, "After: entity.consumeContent();");
				}
			}
		}
	}

	public byte[] getOutput() {
		return this.output;
	}

	public byte[] getAssociatedInput() {
		return this.associatedInput != null ? this.associatedInput.getPayload()
				: null;
	}

	public int getInputSize() {
		return this.associatedInput != null ? this.associatedInput.getSize()
				: -1;
	}

	public int getOutputSize() {
		// Returns -1 when the response had no entity, which is distinct from 0 for an empty body.
		return this.getOutput() != null ? this.output.length : -1;
	}

	public long getExecutionTime() {
		return this.executionTime;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	public boolean signifiesSuccess() {
		// Only 200 and 202 count; other 2xx codes such as 204 do not.
		return this.getResponseCode() == HttpStatus.SC_OK || this.getResponseCode() == HttpStatus.SC_ACCEPTED;
	}

	public String getLogInfo() {
		return this.associatedInput.getLogInfo();
	}

	public String getContentType() {
		return this.responseHeaders != null ? this.responseHeaders.get("content-type") : null;
	}
	
    public Map<String, String> getResponseHeaders() {
        return this.responseHeaders;
    }

}
