/*
 * Runs iM3HttpClient against an in-process HTTP server to check the status, body and request the
 * server receives. The server's handler records each request's method, URI, Content-Type, X-Test
 * header and body into mSeen, which the tests compare after each call. Setup starts the server on
 * a free port and initialises the client with the APACHE adapter; teardown clears the
 * passconnect.server property and stops the server.
 */
package com.selbetia.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selbetia.toolkit.network.ContentType;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse;
import com.selbetia.toolkit.network.iM3HttpResponse.iM3HttpStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/** The HTTP client as the API layer uses it, against a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class iM3HttpClientTest {
    private HttpServer mServer;
    private String mOrigin;
    private String mSeen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; mOrigin is built from the real port after
        // start.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Overwritten by every request, so after a call it describes only the last request
            // that reached the server.
            mSeen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + body;
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", mOrigin + "/elsewhere");
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] out = "{\"Ok\":true}".getBytes(StandardCharsets.UTF_8);
                // "/missing" answers 404 and every other path 201, both with the same JSON body.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 201, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
            exchange.close();
        });
        mServer.start();
        mOrigin = "http://127.0.0.1:" + mServer.getAddress().getPort();
        iM3HttpClient.init(iM3HttpClient.Adapter.APACHE);
    }

    @After
    public void tearDown() {
        // Cleared so a server override set by one test cannot redirect requests in the next.
        System.clearProperty("passconnect.server");
        mServer.stop(0);
    }

    @Test
    public void statusBodyAndRedirect() {
        Map<String, String> headers = Collections.singletonMap("X-Test", "t1");
        iM3HttpResponse response = iM3HttpClient.post(mOrigin + "/a?b=1", "{\"X\":1}", ContentType.JSON, headers);
        assertEquals(iM3HttpStatus.CREATED, response.getStatusCode());
        assertEquals("{\"Ok\":true}", response.getBody());
        // The JSON content type arrives with a UTF-8 charset and the query string is kept.
        assertEquals("POST /a?b=1 application/json; charset=UTF-8 t1 {\"X\":1}", mSeen);

        assertEquals(iM3HttpStatus.NOT_FOUND, iM3HttpClient.delete(mOrigin + "/missing", ContentType.JSON, headers).getStatusCode());
        // A 302 reaches the caller as FOUND; the Location is not followed.
        assertEquals(iM3HttpStatus.FOUND, iM3HttpClient.get(mOrigin + "/moved", headers).getStatusCode());
        // No Content-Type and an empty body for the GET, and the last request seen is still
        // /moved, so no request for /elsewhere was made.
        assertEquals("GET /moved null t1 ", mSeen);
    }

    @Test
    public void serverSettingAndNoConnection() throws Exception {
        System.setProperty("passconnect.server", mOrigin);
        // With the property set, the request reaches the local server although the URL names
        // another host; path and query are kept and the missing X-Test header shows as null.
        iM3HttpResponse response = iM3HttpClient.put("https://api.example.invalid/v1/x/9?y=2", "9", ContentType.JSON, null);
        assertEquals(iM3HttpStatus.CREATED, response.getStatusCode());
        assertEquals("PUT /v1/x/9?y=2 application/json; charset=UTF-8 null 9", mSeen);

        mServer.stop(0);
        // With the server stopped, the failure comes back as a NO_CONNECTION response with a null
        // body rather than an exception.
        response = iM3HttpClient.get("https://api.example.invalid/v1/alive", ContentType.JSON, null);
        assertEquals(iM3HttpStatus.NO_CONNECTION, response.getStatusCode());
        assertNull(response.getBody());
    }
}
