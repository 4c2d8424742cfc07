/*
 * Starts a JDK HttpServer on a free local port and checks the client against it: the method and
 * path each call sends, and how error statuses come back. The handler records each request as
 * method and path. It answers 404 for paths ending in "/missing", 500 for "/broken", and 200 with
 * text repeating the path for anything else.
 */
package com.garnorio.core.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garnorio.core.rest.exception.RestException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

class RestResourceClientTest {

    private HttpServer server;

    private final List<String> requests = new ArrayList<>();

    private RestResourceClient<String> client;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the client is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + path);
            // The status is chosen by the last path segment, which is the id passed to the client.
            int status = path.endsWith("/missing") ? 404 : path.endsWith("/broken") ? 500 : 200;
            // Error bodies are JSON with an errorMessage field, which the second test expects to
            // appear on the RestException.
            String body = status == 200 ? "found " + path : "{\"errorMessage\":\"failed " + status + "\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Success bodies are plain text, so RestTemplate can read them straight into the
            // String result type.
            exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        client = new RestResourceClient<>("http", "127.0.0.1", server.getAddress().getPort(), "/ctx/api/items", "{id}",
                new RestTemplate(), String.class);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void addressesTheCollectionAndSingleItems() {
        // post with no ids reaches the collection path. putSingle and getOptional add their id as
        // one more path segment.
        assertEquals("found /ctx/api/items", client.post(null, "new"));
        assertEquals("found /ctx/api/items/a1", client.putSingle(null, "changed", "a1"));
        assertEquals("found /ctx/api/items/b2", client.getOptional(null, "b2").get());
        // The recorded list shows that each call sent its own method, in call order.
        assertEquals("[POST /ctx/api/items, PUT /ctx/api/items/a1, GET /ctx/api/items/b2]", requests.toString());
    }

    @Test
    void notFoundIsEmptyAndOtherErrorsAreRestExceptions() {
        // The 404 for "missing" comes back as an empty Optional, not an exception.
        assertFalse(client.getOptional(null, "missing").isPresent());

        // The 500 for "broken" is not swallowed by getOptional; it is rethrown as a RestException
        // carrying that status.
        RestException failure = assertThrows(RestException.class, () -> client.getOptional(null, "broken"));
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, failure.getHttpStatus());
        assertEquals("failed 500", failure.getMessage());
        assertEquals("failed 500", failure.getRestErrorData().getErrorMessage());
    }
}
