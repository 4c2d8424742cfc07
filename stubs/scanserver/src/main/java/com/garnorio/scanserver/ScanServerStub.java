/*
 * Stand-in for the scan server that the scan client uploads to, written from the client's calls (ScannerRestClient,
 * AuthRestClient): form login with a session cookie, then scans, scan status, scan summaries, the signature version and
 * BOM import, all as JSON on 127.0.0.1. What it receives is kept under one folder (see ScanStore).
 * Given a key store it serves https instead; given a client CA too, it asks every client for a certificate signed by
 * that CA and takes a client that shows one as logged in under the certificate's subject.
 *
 * java -jar scan-server-stub-1.0.0.jar --port P --user U --password W --dir DIR [--context /ctx]
 *     [--keystore FILE --keystorePass P [--clientCa CERTFILE]]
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
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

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

    private ScanServerStub(final int port, final String user, final String password, final Path dir, final String context,
            final Path keyStore, final String keyStorePass, final Path clientCa) throws IOException {
        this.user = user;
        this.password = password;
        this.context = ContextPathUtil.fixUpContextPath(context);
        mapper = JsonUtil.configuredObjectMapper();
        store = new ScanStore(mapper, dir);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(httpsConfigurator(keyStore, keyStorePass, clientCa));
            server = https;
        }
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
        return new ScanServerStub(port, user, password, dir, context, null, null, null);
    }

    /**
     * Like start, over https with the key in keyStore (a JKS or PKCS#12 file; store and key share keyStorePass). With a
     * clientCa certificate file (PEM or DER), every client must show a certificate that CA signed.
     */
    public static ScanServerStub startHttps(final int port, final String user, final String password, final Path dir, final String context,
            final Path keyStore, final String keyStorePass, final Path clientCa) throws IOException {
        return new ScanServerStub(port, user, password, dir, context, keyStore, keyStorePass, clientCa);
    }

    private static HttpsConfigurator httpsConfigurator(final Path keyStore, final String keyStorePass, final Path clientCa) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(keyStore)) {
                keys.load(in, keyStorePass.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, keyStorePass.toCharArray());
            TrustManagerFactory trustManagers = null;
            if (clientCa != null) {
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(null, null);
                try (InputStream in = Files.newInputStream(clientCa)) {
                    trusted.setCertificateEntry("clientca", CertificateFactory.getInstance("X.509").generateCertificate(in));
                }
                trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(trusted);
            }
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), trustManagers == null ? null : trustManagers.getTrustManagers(), null);
            return new HttpsConfigurator(ssl) {
                @Override
                public void configure(final HttpsParameters params) {
                    SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
                    parameters.setNeedClientAuth(clientCa != null);
                    params.setSSLParameters(parameters);
                }
            };
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot serve https with key store " + keyStore + ": " + e.getMessage(), e);
        }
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
        List<String> names = Arrays.asList("port", "user", "password", "dir", "context", "keystore", "keystorePass", "clientCa");
        for (int i = 0; i + 1 < args.length && args[i].startsWith("--") && names.contains(args[i].substring(2)); i += 2) {
            options.put(args[i].substring(2), args[i + 1]);
        }
        String keyStore = options.get("keystore");
        if (options.size() * 2 != args.length || !options.keySet().containsAll(names.subList(0, 4))
                || options.containsKey("keystorePass") != (keyStore != null) || (keyStore == null && options.containsKey("clientCa"))) {
            System.err.println("usage: ScanServerStub --port P --user U --password W --dir DIR [--context /ctx]"
                    + " [--keystore FILE --keystorePass P [--clientCa CERTFILE]]");
            System.exit(2);
        }
        String clientCa = options.get("clientCa");
        ScanServerStub stub = new ScanServerStub(Integer.parseInt(options.get("port")), options.get("user"), options.get("password"),
                Paths.get(options.get("dir")), options.get("context"), keyStore == null ? null : Paths.get(keyStore),
                options.get("keystorePass"), clientCa == null ? null : Paths.get(clientCa));
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        System.out.println("Scan server stub listening on " + (keyStore == null ? "http" : "https") + "://127.0.0.1:" + stub.port() + stub.context
                + "/" + (clientCa == null ? "" : " (client certificate required)") + ", keeping uploads in "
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

    /**
     * The user of the request's session, else the subject of the client certificate the https handshake verified.
     */
    private String sessionUser(final HttpExchange exchange) {
        String session = sessionId(exchange);
        if (session == null && exchange instanceof HttpsExchange) {
            try {
                return ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
            } catch (SSLPeerUnverifiedException e) {
                return null;
            }
        }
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
