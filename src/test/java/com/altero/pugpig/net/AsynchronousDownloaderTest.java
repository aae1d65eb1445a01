/*
 * Tests the asynchronous downloader against a local HTTP server on a free port. The server records
 * the X-Token header it receives and answers 404 for "/missing", 304 whenever If-None-Match is
 * sent, and 200 otherwise, always with an ETag and an HTML content type. Each fetch pumps the main
 * looper until the completion handler has run, then checks that the handler ran on the main
 * thread.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.util.Dictionary;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class AsynchronousDownloaderTest {
    private HttpServer server;
    private String sentHeader;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            sentHeader = ex.getRequestHeaders().getFirst("X-Token");
            int status = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            // A conditional request overrides the path-based status, even on "/missing".
            if (ex.getRequestHeaders().getFirst("If-None-Match") != null) status = 304;
            byte[] body = (status == 404 ? "gone" : "hello").getBytes();
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.getResponseHeaders().set("ETag", "\"e1\"");
            // A length of -1 tells HttpServer that the response has no body, as a 304 requires.
            ex.sendResponseHeaders(status, status == 304 ? -1 : body.length);
            if (status != 304) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private URLRequest request(String path) throws Exception {
        return new URLRequest(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path));
    }

    /** {response, data, error, ran on main looper} */
    private Object[] fetch(URLRequest request, OutputStream stream) throws Exception {
        // Slot 3 stays null until the handler runs, which is what the wait loop polls.
        final Object[] result = new Object[4];
        AsynchronousDownloadCompletionHandler handler = (response, data, error) -> {
            result[0] = response; result[1] = data; result[2] = error;
            result[3] = Looper.myLooper() == Looper.getMainLooper();
        };
        if (stream == null)
            new AsynchronousDownloader().initWithRequest(request, handler);
        else
            new AsynchronousDownloader().initWithRequest(request, stream, handler);
        // Robolectric runs main-looper tasks only when it is idled, so the loop idles it every 10
        // ms for up to ten seconds until the handler has been called.
        for (long end = System.currentTimeMillis() + 10000; result[3] == null && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, result[3]);
        return result;
    }

    @Test
    public void downloadsBodyWithResponseOnTheMainThread() throws Exception {
        URLRequest request = request("/");
        // Dictionary.withObject takes the value first and the key second, so this sends X-Token:
        // secret.
        request.setAllHTTPHeaderFields(Dictionary.withObject("secret", "X-Token"));
        Object[] r = fetch(request, null);
        URLResponse response = (URLResponse) r[0];
        assertNull(r[2]);
        assertEquals("hello", new String((byte[]) r[1]));
        assertEquals(200, response.statusCode());
        // The charset parameter is dropped from "text/html; charset=utf-8".
        assertEquals("text/html", response.MIMEType());
        // Header names are looked up without regard to case.
        assertEquals("\"e1\"", response.allHeaderFields().objectForCaseInsensitiveStringKey("ETag"));
        assertEquals("secret", sentHeader);
    }

    @Test
    public void streamsBodyAndClosesTheStreamBeforeTheHandler() throws Exception {
        final boolean[] closed = new boolean[1];
        ByteArrayOutputStream stream = new ByteArrayOutputStream() {
            @Override public void close() { closed[0] = true; }
        };
        Object[] r = fetch(request("/"), stream);
        assertTrue(closed[0]);
        // When the body goes to a stream, the handler gets no data.
        assertNull(r[1]);
        assertEquals("hello", stream.toString());
    }

    @Test
    public void statusAnswersAreResponsesAndTransportFailuresErrors() throws Exception {
        Object[] r = fetch(request("/missing"), null);
        // An HTTP error status is not an error: the 404 arrives as a response, with its body.
        assertNull(r[2]);
        assertEquals(404, ((URLResponse) r[0]).statusCode());
        assertEquals("gone", new String((byte[]) r[1]));

        URLRequest conditional = request("/");
        conditional.setHTTPHeaderField("If-None-Match", "\"e1\"");
        r = fetch(conditional, null);
        assertNull(r[2]);
        assertEquals(304, ((URLResponse) r[0]).statusCode());

        // The request is built before the server stops, because its URL needs the server's port.
        URLRequest refused = request("/");
        server.stop(0);
        r = fetch(refused, null);
        // A refused connection gives an error and no response.
        assertNotNull(r[2]);
        assertNull(r[0]);
    }
}
