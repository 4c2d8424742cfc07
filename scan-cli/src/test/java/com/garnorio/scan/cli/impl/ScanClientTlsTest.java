package com.garnorio.scan.cli.impl;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garnorio.scan.cli.impl.resttemplate.AddProxyAuthorizationHeaderInterceptor;
import com.garnorio.scan.cli.impl.resttemplate.InvalidCertificateCallback;
import com.garnorio.scan.cli.impl.resttemplate.InvalidCertificateCallback.Trust;
import com.garnorio.scan.cli.impl.resttemplate.TrustHostnameCallback;
import com.garnorio.scanserver.ScanServerStub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScanClientTlsTest {

    @TempDir
    Path dir;

    /** Runs the client on a small folder with the given console input; returns its exit status. */
    private int scan(final String input, final String... args) throws IOException {
        Path folder = dir.resolve("scan");
        ScanClientTest.write(folder.resolve("a.txt"), "hello");
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        arguments.add(folder.toString());
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(input.getBytes(US_ASCII)));
        try {
            return new ScanClient().runWithStatus(arguments.toArray(new String[0]));
        } finally {
            System.setIn(in);
        }
    }

    private static String[] with(final String[] args, final String... more) {
        return Stream.concat(Arrays.stream(args), Arrays.stream(more)).toArray(String[]::new);
    }

    private int uploads() throws IOException {
        return ScanClientTest.files(dir.resolve("server/scans"), ".json").size();
    }

    /** Runs keytool in the temp folder; every store and key has the password "secret". */
    private void keytool(final String args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(Arrays.asList((args + " -storepass secret").split(" ")));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("keytool.log").toFile()).start();
        assertEquals(0, process.waitFor(), args);
    }

    @Test
    void httpsAsksWhetherToTrustTheServer() throws Exception {
        keytool("-genkeypair -alias server -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost -keystore server.p12");
        // Always Connect stores the certificate in the trust store these properties name
        Path trustStore = Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), dir.resolve("cacerts"));
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (ScanServerStub server = ScanServerStub.startHttps(0, "u", "p", dir.resolve("server"), null, dir.resolve("server.p12"), "secret", null)) {
            String[] args = { "--scheme", "https", "--port", String.valueOf(server.port()), "--username", "u", "--password", "p" };
            String[] localhost = with(args, "--host", "localhost");
            assertEquals(1, scan("", with(localhost, "--no-prompt")));
            assertEquals(0, scan("3\n", localhost));
            assertEquals(0, scan("", with(localhost, "--no-prompt")));
            // The certificate is trusted now but not issued to 127.0.0.1: the host-name question
            String[] address = with(args, "--host", "127.0.0.1");
            assertEquals(1, scan("", with(address, "--no-prompt")));
            assertEquals(0, scan("2\n", address));
            assertEquals(3, uploads());
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void clientCertificateAuthenticatesWithoutUsername() throws Exception {
        keytool("-genkeypair -alias ca -keyalg RSA -dname CN=ca -ext bc:c -keystore ca.p12");
        keytool("-exportcert -rfc -alias ca -keystore ca.p12 -file ca.pem");
        keytool("-genkeypair -alias client -keyalg RSA -dname CN=client -keystore client.p12");
        keytool("-certreq -alias client -keystore client.p12 -file client.csr");
        keytool("-gencert -alias ca -keystore ca.p12 -infile client.csr -outfile client.crt");
        keytool("-importcert -noprompt -alias ca -file ca.pem -keystore client.p12");
        keytool("-importcert -alias client -file client.crt -keystore client.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("client.p12"))) {
            store.load(in, "secret".toCharArray());
        }
        Files.write(dir.resolve("client.key"), ("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(store.getKey("client", "secret".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n")
                .getBytes(US_ASCII));
        // The CA's own key serves https, and the server takes only clients the CA signed
        try (ScanServerStub server = ScanServerStub.startHttps(0, "u", "p", dir.resolve("server"), null, dir.resolve("ca.p12"), "secret",
                dir.resolve("ca.pem"))) {
            String[] args = { "--insecure", "--host", "127.0.0.1", "--port", String.valueOf(server.port()) };
            String[] keyStore = with(args, "--tlscert", dir.resolve("client.p12").toString(), "--tlscertpass");
            assertEquals(0, scan("secret\n", keyStore));
            assertEquals(0, scan("", with(args, "--tlskey", dir.resolve("client.key").toString(), "--tlscert", dir.resolve("client.crt").toString())));
            assertEquals(70, scan("bad\nbad\nbad\n", keyStore));
            assertEquals(1, scan("", with(args, "--tlscert", dir.resolve("ca.pem").toString())));
            assertEquals(2, uploads());
        }
    }

    @Test
    void uploadGoesThroughTheProxy() throws Exception {
        boolean installed = Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).anyMatch(path -> new File(path, "tinyproxy").canExecute());
        assumeTrue(installed || "true".equals(System.getenv("CI")), "tinyproxy is not installed");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path conf = Files.write(dir.resolve("tinyproxy.conf"),
                Arrays.asList("Port " + port, "Listen 127.0.0.1", "Allow 127.0.0.1", "BasicAuth proxyuser proxypass"), US_ASCII);
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("tinyproxy.log").toFile()).start();
        try (ScanServerStub server = ScanServerStub.start(0, "u", "p", dir.resolve("server"), null)) {
            for (int tries = 0; !canConnect(port); tries++) {
                assertTrue(tries < 50 && proxy.isAlive(), "tinyproxy did not start");
                Thread.sleep(100);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("http.proxyUser", "proxyuser");
            System.setProperty("http.proxyPassword", "proxypass");
            String[] args = { "--host", "127.0.0.1", "--port", String.valueOf(server.port()), "--username", "u", "--password", "p" };
            assertEquals(0, scan("", args));
            // The scheme that answered a proxy challenge signs every later request of the process
            AddProxyAuthorizationHeaderInterceptor.getInstance().setStoredProxyAuthorizer(null);
            System.setProperty("http.proxyPassword", "wrong");
            // tinyproxy refuses a wrong password with 401, which the client reads as a refused login
            assertEquals(77, scan("", args));
            assertEquals(1, uploads());
        } finally {
            proxy.destroy();
            Stream.of("Host", "Port", "User", "Password").forEach(name -> System.clearProperty("http.proxy" + name));
        }
    }

    private static boolean canConnect(final int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void trustChoices() throws Exception {
        ScanClientSettings insecure = new ScanClientSettings();
        insecure.setTlsInsecure(true);
        ScanClientSettings noPrompt = new ScanClientSettings();
        noPrompt.setNoPrompt(true);
        assertEquals(Trust.ONCE, choose(insecure.getHandler()));
        assertEquals(Trust.NEVER, choose(noPrompt.getHandler()));
        // The first answer also answers the later questions of the run
        AtomicInteger questions = new AtomicInteger();
        ScanClientCallbackHandler handler = new ScanClientCallbackHandler();
        handler.setDelegate(callbacks -> Arrays.stream(callbacks).forEach(callback -> {
            questions.incrementAndGet();
            ((InvalidCertificateCallback) callback).setSelectedTrust(Trust.ALWAYS);
        }));
        assertEquals(Trust.ALWAYS, choose(handler));
        assertEquals(Trust.ALWAYS, choose(handler));
        assertEquals(1, questions.get());
    }

    private static Trust choose(final CallbackHandler handler) throws Exception {
        TrustHostnameCallback callback = new TrustHostnameCallback("server", null);
        handler.handle(new Callback[] { callback });
        return callback.getSelectedTrust();
    }
}
