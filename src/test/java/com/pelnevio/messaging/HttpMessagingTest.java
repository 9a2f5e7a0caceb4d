/*
 * Tests the HTTP injection path end to end against an in-process HttpServer on a loopback port
 * chosen by the system. Each test gets a fresh server. Its handler records the method, client
 * port, Content-Type and body of the latest request into fields that the tests then assert on. It
 * always answers 202 with a text/plain body and an X-Reply-Id header. The tests cover mapping the
 * reply, reusing the connection, carrying the Input's values into the Output, refusing bad
 * arguments, and failing transports.
 */
package com.pelnevio.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnevio.messaging.http.HTTPAdaptor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Posts through InjectServiceImpl and HTTPAdaptor to a local server that records what it got.
 */
public class HttpMessagingTest {

    /**
     * These fields are written on the server's handler thread before it replies, so the test can
     * read them once the client call has returned.
     */
    private HttpServer server;
    private String method;
    private String contentType;
    private byte[] body;
    private int clientPort;
    private URI uri;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            // The client's source port identifies its TCP connection, and is used later to check
            // keep-alive reuse.
            clientPort = exchange.getRemoteAddress().getPort();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("X-Reply-Id", "r1");
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            final byte[] reply = "accepted\r\nok".getBytes();
            // The fixed length of 12 matches the bytes of accepted\r\nok, so the client can read
            // the body without the server closing the connection.
            exchange.sendResponseHeaders(202, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The context at / catches every path, so /inject is arbitrary.
        uri = new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/inject");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void injectPostsPayloadWithHeadersAndReadsReply() throws Exception {
        final InjectionService service = new InjectServiceImpl();
        final Output output = service.injectSingleMessageHTTP(uri, "<msg/>".getBytes(), Collections.singletonMap("Content-Type", "text/xml"));
        assertEquals("POST", method);
        assertEquals("text/xml", contentType);
        assertArrayEquals("<msg/>".getBytes(), body);
        assertEquals(202, output.getResponseCode());
        assertTrue(output.signifiesSuccess());
        // The header is sent as X-Reply-Id but looked up in lower case, so the Output's header
        // keys are expected to be lower-cased.
        assertEquals("r1", output.getResponseHeaders().get("x-reply-id"));
        assertEquals("text/plain", output.getContentType());
        assertArrayEquals("accepted\r\nok".getBytes(), output.getOutput());
        // 12 is the byte length of accepted\r\nok and 6 is the byte length of <msg/>.
        assertEquals(12, output.getOutputSize());
        assertEquals(6, output.getInputSize());
        assertTrue(output.getExecutionTime() >= 0);
        // A second post from the same service must arrive from the same client port, which shows
        // that the first connection was kept alive and reused; that post also passes a null header
        // map.
        final int firstPort = clientPort;
        service.injectSingleMessageHTTP(uri, "<msg/>".getBytes(), null);
        assertEquals("connection not reused", firstPort, clientPort);
    }

    @Test
    public void adaptorCarriesInputBack() throws Exception {
        final Map<String, String> headers = Collections.singletonMap("Content-Type", "application/xml");
        final Adaptor adaptor = new HTTPAdaptor();
        // The URI and payload are given as strings here, and ref-7 is log info that must come back
        // unchanged on the Output.
        final Output output = adaptor.invoke(new GenericInput(uri.toString(), "<a/>", headers, "ref-7"));
        assertEquals("application/xml", contentType);
        assertArrayEquals("<a/>".getBytes(), body);
        assertEquals("ref-7", output.getLogInfo());
        assertArrayEquals("<a/>".getBytes(), output.getAssociatedInput());
        assertEquals(4, output.getInputSize());
    }

    @Test
    public void refusedArguments() throws Exception {
        final InjectionService service = new InjectServiceImpl();
        try {
            service.injectSingleMessageHTTP(null, new byte[1], null);
            fail("null URI accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            service.injectSingleMessageHTTP(uri, null, null);
            fail("null payload accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The space in the host makes the string an invalid URI, which setURI is expected to
            // report as IllegalArgumentException.
            new GenericInput(uri, null, null, null).setURI("http://bad host/");
            fail("malformed URI accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void failedInvocations() throws Exception {
        final int closedPort;
        // Binding port 0 and closing the socket straight away yields a port that is normally free,
        // so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final InjectionService service = new InjectServiceImpl();
        // There are two kinds of failure: nothing listening, and https sent to the plain-HTTP
        // server so the TLS handshake fails; both must surface as InvocationException.
        for (String target : new String[] {"http://127.0.0.1:" + closedPort + "/", "https://127.0.0.1:" + server.getAddress().getPort() + "/"}) {
            try {
                service.injectSingleMessageHTTP(new URI(target), new byte[1], null);
                fail("no InvocationException for " + target);
            } catch (InvocationException expected) {
            }
        }
    }
}
