/*
 * Stand-in for the scan server that the scan client uploads to, written from the client's calls (ScannerRestClient,
 * AuthRestClient): form login with a session cookie, then scans, scan status, scan summaries, the signature version and
 * BOM import, all as JSON on 127.0.0.1. What it receives is kept under one folder (see ScanStore).
 *
 * java -jar scan-server-stub-1.0.0.jar --port P --user U --password W --dir DIR [--context /ctx]
 */
package com.garnorio.scanserver;

import com.garnorio.core.json.JsonUtil;
import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.util.ContextPathUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class ScanServerStub implements Closeable {

    private static final String SESSION_COOKIE = "JSESSIONID";

    private static final String LOGIN_PATH = "/j_spring_security_check";

    private static final String SCANS_PATH = "/api/v1/scans";

    private static final String SIGNATURE_VERSION_PATH = SCANS_PATH + "/signatureVersion";

    private static final String SUMMARIES_PATH = "/api/scan-summaries";

    private static final String STATUS_PATH = "/api/v1/scanstatus";

    private static final String BOM_IMPORT_PATH = "/api/bom-import";

    private final HttpServer server;

    private final ExecutorService executor;

    private final String user;

    private final String password;

    private final String context;

    private final ObjectMapper mapper;

    private final ScanStore store;

    /** Session id to the user who logged in with it. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    private ScanServerStub(final int port, final String user, final String password, final Path dir, final String context) throws IOException {
        this.user = user;
        this.password = password;
        this.context = ContextPathUtil.fixUpContextPath(context);
        mapper = JsonUtil.configuredObjectMapper();
        store = new ScanStore(mapper, dir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "scan-server-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 picks a free one) that accepts one user and keeps uploads under dir; the
     * context (null for none) prefixes every path, normalized as the client does.
     */
    public static ScanServerStub start(final int port, final String user, final String password, final Path dir, final String context)
            throws IOException {
        return new ScanServerStub(port, user, password, dir, context);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(final String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        List<String> names = Arrays.asList("port", "user", "password", "dir", "context");
        for (int i = 0; i + 1 < args.length && args[i].startsWith("--") && names.contains(args[i].substring(2)); i += 2) {
            options.put(args[i].substring(2), args[i + 1]);
        }
        if (options.size() * 2 != args.length || !options.keySet().containsAll(names.subList(0, 4))) {
            System.err.println("usage: ScanServerStub --port P --user U --password W --dir DIR [--context /ctx]");
            System.exit(2);
        }
        ScanServerStub stub = start(Integer.parseInt(options.get("port")), options.get("user"), options.get("password"),
                Paths.get(options.get("dir")), options.get("context"));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        System.out.println("Scan server stub listening on http://127.0.0.1:" + stub.port() + stub.context + "/, keeping uploads in "
                + Paths.get(options.get("dir")).toAbsolutePath());
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(context + "/")) {
                throw new HttpError(404, "resource.notFound", "No such resource: " + path);
            }
            path = path.substring(context.length());
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            route(exchange, exchange.getRequestMethod(), path);
        } catch (HttpError e) {
            send(exchange, e.status, new RestErrorData(e.code, e.getMessage(), null));
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, new RestErrorData("server.failure", String.valueOf(e), null));
        } finally {
            exchange.close();
        }
    }

    private void route(final HttpExchange exchange, final String method, final String path) throws IOException, HttpError {
        if (path.equals(LOGIN_PATH)) {
            expect(method, "POST");
            login(exchange);
            return;
        }
        String sessionUser = sessionUser(exchange);
        if (sessionUser == null) {
            throw new HttpError(401, "auth.required", "Log in first");
        }
        if (path.equals(SCANS_PATH)) {
            expect(method, "POST");
            ScanView scan = store.create(read(exchange, ScanContainerView.class), sessionUser);
            exchange.getResponseHeaders().set("Location", context + SCANS_PATH + "/" + scan.getId());
            send(exchange, 201, scan);
        } else if (path.equals(SIGNATURE_VERSION_PATH)) {
            expect(method, "GET");
            send(exchange, 200, store.signatureVersion());
        } else if (path.startsWith(SCANS_PATH + "/")) {
            expect(method, "GET", "PUT");
            UUID id = scanId(path.substring(SCANS_PATH.length() + 1));
            ScanView scan = "PUT".equals(method) ? store.update(id, read(exchange, ScanContainerView.class)) : store.get(id);
            send(exchange, 200, found(scan, id));
        } else if (path.startsWith(SUMMARIES_PATH + "/")) {
            expect(method, "GET");
            UUID id = scanId(path.substring(SUMMARIES_PATH.length() + 1));
            send(exchange, 200, found(store.summary(id), id));
        } else if (path.startsWith(STATUS_PATH + "/")) {
            expect(method, "PUT");
            UUID id = scanId(path.substring(STATUS_PATH.length() + 1));
            send(exchange, 200, found(store.updateStatus(id, read(exchange, ScanStatus.class)), id));
        } else if (path.equals(BOM_IMPORT_PATH)) {
            expect(method, "POST");
            byte[] bom = readBody(exchange, "BOM");
            try {
                if (mapper.readTree(bom).isMissingNode()) {
                    throw new HttpError(400, "request.unreadable", "No BOM in the request");
                }
            } catch (IOException e) {
                throw new HttpError(400, "request.unreadable", "Cannot read the BOM: " + e.getMessage());
            }
            store.importBom(bom);
            send(exchange, 204, null);
        } else {
            throw new HttpError(404, "resource.notFound", "No such resource: " + path);
        }
    }

    /**
     * Form login: the configured user and password open a session (the one the request already carries, if any).
     */
    private void login(final HttpExchange exchange) throws IOException, HttpError {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String fields = (query == null ? "" : query + "&") + new String(body(exchange), StandardCharsets.UTF_8);
        for (String field : fields.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
            }
        }
        if (!user.equals(form.get("j_username")) || !password.equals(form.get("j_password"))) {
            throw new HttpError(401, "auth.badCredentials", "Bad user name or password");
        }
        String session = sessionUser(exchange) != null ? sessionId(exchange) : null;
        if (session == null) {
            session = new UUID(random.nextLong(), random.nextLong()).toString().replace("-", "").toUpperCase();
            sessions.put(session, user);
        }
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=" + (context.isEmpty() ? "/" : context) + "; HttpOnly");
        send(exchange, 204, null);
    }

    private String sessionId(final HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    if (cookie.trim().startsWith(SESSION_COOKIE + "=")) {
                        return cookie.trim().substring(SESSION_COOKIE.length() + 1);
                    }
                }
            }
        }
        return null;
    }

    private String sessionUser(final HttpExchange exchange) {
        String session = sessionId(exchange);
        return session == null ? null : sessions.get(session);
    }

    /**
     * The request body, inflated when it was sent with Content-Encoding gzip.
     */
    private static byte[] body(final HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return ByteStreams.toByteArray(in);
    }

    private static byte[] readBody(final HttpExchange exchange, final String what) throws HttpError {
        try {
            return body(exchange);
        } catch (IOException e) {
            throw new HttpError(400, "request.unreadable", "Cannot read the " + what + ": " + e.getMessage());
        }
    }

    private <T> T read(final HttpExchange exchange, final Class<T> type) throws HttpError {
        T value;
        try {
            value = mapper.readValue(readBody(exchange, type.getSimpleName()), type);
        } catch (IOException e) {
            throw new HttpError(400, "request.unreadable", "Cannot read the " + type.getSimpleName() + ": " + e.getMessage());
        }
        if (value == null) {
            throw new HttpError(400, "request.unreadable", "No " + type.getSimpleName() + " in the request");
        }
        return value;
    }

    private static UUID scanId(final String text) throws HttpError {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            throw new HttpError(404, "scan.notFound", "No scan " + text);
        }
    }

    private static <T> T found(final T value, final UUID id) throws HttpError {
        if (value == null) {
            throw new HttpError(404, "scan.notFound", "No scan " + id);
        }
        return value;
    }

    private static void expect(final String method, final String... allowed) throws HttpError {
        if (!Arrays.asList(allowed).contains(method)) {
            throw new HttpError(405, "method.notAllowed", method + " is not allowed here, only " + String.join(" or ", allowed));
        }
    }

    private void send(final HttpExchange exchange, final int status, final Object value) throws IOException {
        byte[] bytes = value == null ? new byte[0] : mapper.writeValueAsBytes(value);
        if (bytes.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static final class HttpError extends Exception {
        private final int status;

        private final String code;

        HttpError(final int status, final String code, final String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
