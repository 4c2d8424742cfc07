/*
 * Runs the scan client against a local scan server that each test starts on a free port and that
 * stores what it receives under a temporary folder. login() prepends the connection and credential
 * options to a test's own arguments, and project() writes a small source tree to scan. Most tests
 * run the client in this JVM through ScanClientTest.run and then check the exit code and the scan,
 * bill-of-materials and status files the server wrote. The stop test instead starts the client in
 * a second JVM, so that it can be killed part way through a scan.
 */
package com.garnorio.scan.cli.impl;

import static com.garnorio.scan.cli.impl.ScanClientTest.JSON;
import static com.garnorio.scan.cli.impl.ScanClientTest.files;
import static com.garnorio.scan.cli.impl.ScanClientTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garnorio.scanserver.ScanServerStub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploads, against the stand-in scan server on 127.0.0.1.
 */
class ScanClientUploadTest {

    @TempDir
    Path tmp;

    /**
     * Folder where the server stores uploads; the tests read its scans, bom and status subfolders.
     */
    Path received;

    ScanServerStub server;

    @BeforeEach
    void startServer() throws IOException {
        received = tmp.resolve("server");
        // Port 0 lets the server pick a free port, which login() reads back through server.port();
        // the "/ctx" context matches the "--context ctx" option.
        server = ScanServerStub.start(0, "sysadmin", "secret", received, "/ctx");
    }

    @AfterEach
    void stopServer() {
        // Runs after every test, including the one that has already closed the server itself.
        server.close();
    }

    /**
     * Returns the ten connection and credential options followed by the given ones, so login("x")
     * gives eleven arguments ending in "x".
     */
    String[] login(String... more) {
        String[] args = { "--host", "127.0.0.1", "--port", String.valueOf(server.port()), "--context", "ctx", "--username", "sysadmin", "--password",
                "secret" };
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }

    /**
     * Writes two files, a plain text file and a Gemfile lock naming one gem, so the scan yields
     * both file nodes and a bill of materials.
     */
    Path project() throws IOException {
        Path src = tmp.resolve("src");
        write(src.resolve("a.txt"), "hello world\n");
        write(src.resolve("Gemfile.lock"), "GEM\n  remote: https://rubygems.org/\n  specs:\n    rack (2.2.3)\n\nPLATFORMS\n  ruby\n\nDEPENDENCIES\n  rack\n");
        return src;
    }

    /**
     * Fails unless the server received exactly one scan, then returns it parsed.
     */
    JsonNode onlyReceivedScan() throws IOException {
        List<Path> scans = files(received.resolve("scans"), ".json");
        assertEquals(1, scans.size());
        return JSON.readTree(scans.get(0).toFile());
    }

    @Test
    void uploadSendsTheScanItsNodesAndTheBomAndWritesTheStatus() throws IOException {
        Path status = tmp.resolve("status");

        assertEquals(0, ScanClientTest.run(login("--statusWriteDir", status.toString(), project().toString())));

        JsonNode scan = onlyReceivedScan();
        // The two-file project must produce three scan nodes.
        assertEquals(3, scan.get("scanNodeList").size());
        assertEquals(1, files(received.resolve("bom"), ".jsonld").size());
        List<Path> statusFiles = files(status.resolve("status"), ".json");
        assertEquals(1, statusFiles.size());
        // The status file written locally stays UNSTARTED, since nothing on the server ever
        // processes the scan.
        assertEquals("UNSTARTED", JSON.readTree(statusFiles.get(0).toFile()).get("status").asText());
    }

    @Test
    void dryRunFileIsUploadedWithItsBom() throws IOException {
        Path out = tmp.resolve("out");
        // The dry run gets no server options and writes its result under out/data, which the next
        // run uploads.
        assertEquals(0, ScanClientTest.run("--dryRunWriteDir", out.toString(), project().toString()));
        Path saved = files(out.resolve("data"), ".json").get(0);

        assertEquals(0, ScanClientTest.run(login("--dryRunReadFile", saved.toString())));

        // The uploaded nodes must equal the saved ones, so reading the dry-run file loses nothing.
        assertEquals(JSON.readTree(saved.toFile()).get("scanNodeList"), onlyReceivedScan().get("scanNodeList"));
        assertEquals(1, files(received.resolve("bom"), ".jsonld").size());
    }

    @Test
    void connectionFailuresMapToTheirStatuses() throws IOException {
        String src = project().toString();
        String port = String.valueOf(server.port());

        // A wrong password and a missing password must both exit with 77.
        assertEquals(77, ScanClientTest.run("--host", "127.0.0.1", "--port", port, "--context", "ctx", "--username", "sysadmin", "--password", "wrong", src));
        assertEquals(77, ScanClientTest.run("--host", "127.0.0.1", "--port", port, "--context", "ctx", "--username", "sysadmin", src));
        // The reserved .invalid top-level name never resolves, so the host lookup fails and the
        // client must exit with 68.
        assertEquals(68, ScanClientTest.run("--host", "no-such-host.invalid", "--port", port, "--username", "sysadmin", "--password", "secret", src));
        server.close();
        // With the server closed, the client must exit with 1, and none of these runs may have
        // left a scan behind.
        assertEquals(1, ScanClientTest.run(login(src)));
        assertEquals(0, files(received.resolve("scans"), ".json").size());
    }

    @Test
    void scanStoppedPartWayIsReportedAsError() throws Exception {
        Path big = tmp.resolve("big");
        // 4000 files spread over 20 folders make the scan long enough to still be running when the
        // client is stopped.
        for (int i = 0; i < 4000; i++) {
            write(big.resolve("d" + i % 20 + "/f" + i + ".txt"), "file " + i);
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // A second JVM on the same class path lets destroy() stop the client without ending the
        // test JVM.
        ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ScanClient.class.getName());
        builder.command().addAll(Arrays.asList(login(big.toString())));
        Process client = builder.redirectErrorStream(true).redirectOutput(tmp.resolve("client.log").toFile()).start();
        long deadline = System.currentTimeMillis() + 60000;
        // Waits up to 60 seconds for the server to receive the scan.
        while (files(received.resolve("scans"), ".json").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // the scan is created on the server; give the client the time to read the answer
        Thread.sleep(300);
        // Stopping the client after the scan exists must still make it send a status to the
        // server.
        client.destroy();
        assertTrue(client.waitFor(60, TimeUnit.SECONDS));

        List<Path> statuses = files(received.resolve("status"), ".json");
        // The client log becomes the failure message, so a missing status shows the client's
        // output.
        assertEquals(1, statuses.size(), new String(Files.readAllBytes(tmp.resolve("client.log")), StandardCharsets.UTF_8));
        JsonNode status = JSON.readTree(statuses.get(0).toFile());
        assertEquals("ERROR", status.get("status").asText());
        assertEquals("Stopped By User", status.get("statusMessage").asText());
    }
}
