/*
 * Command-line tool that reads an XML file, optionally runs it through a stylesheet, posts the
 * serialised result over HTTP and prints the reply's code, content type, timing and body.
 */
package com.pelnevio.example;

import com.pelnevio.messaging.InjectServiceImpl;
import com.pelnevio.messaging.InjectionService;
import com.pelnevio.messaging.InvocationException;
import com.pelnevio.messaging.Output;
import com.pelnevio.util.JDOMUtils;
import com.pelnevio.util.XsltUtils;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;

/**
 * Loads an XML file, optionally transforms it with a stylesheet, posts it to a URL and prints the
 * reply.
 */
public class InjectExample {

    public static void main(final String[] args) throws Exception {
        // Both the URL and the file are required; a third argument names the stylesheet, and any
        // further arguments are ignored.
        if (args.length < 2) {
            System.out.println("Usage: InjectExample URL FILE [STYLESHEET]");
            return;
        }
        Document document = JDOMUtils.loadFile(new File(args[1]));
        if (args.length > 2) document = XsltUtils.transform(document, args[2]);
        final Map<String, String> headers = new HashMap<String, String>();
        // Every post is labelled text/xml, whether or not a stylesheet changed the document.
        headers.put("Content-Type", "text/xml");
        final InjectionService service = new InjectServiceImpl();
        try {
            final Output output = service.injectSingleMessageHTTP(new URI(args[0]), JDOMUtils.serialise(document).getBytes(), headers);
            System.out.println("Response code: " + output.getResponseCode() + (output.signifiesSuccess() ? " (success)" : " (not success)"));
            System.out.println("Content type: " + output.getContentType());
            System.out.println("Execution time: " + output.getExecutionTime() + " ms");
            // A null body prints an empty line, since passing null to the String constructor would
            // throw.
            System.out.println(output.getOutput() != null ? new String(output.getOutput()) : "");
        } catch (InvocationException e) {
            // Only InvocationException is handled here, by printing its cause and exiting with
            // status 1; any other exception, such as a malformed URL, propagates out of main.
            System.out.println("Could not post to " + args[0] + ": " + e.getCause());
            System.exit(1);
        }
    }
}
