/*
 * Runs ScanClient's command line in-process through runWithStatus and checks exit statuses, the
 * JSON scan files written under the dry-run directory, the log files and captured output. A log4j
 * appender is attached to the root logger around each test so that assertions can search log
 * lines. tree and write build input directories under the JUnit temp directory. files and onlyScan
 * locate the written scans, and names lists scan node names in file order.
 */
package com.garnorio.scan.cli.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line's offline uses, run as a user runs them: arguments in, exit status and files out.
 */
class ScanClientTest {

    /**
     * One mapper shared by every test for reading scan files.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path tmp;

    /**
     * Each entry is the level followed by the rendered message, for example "ERROR ...", so tests
     * match with startsWith.
     */
    final List<String> log = new ArrayList<>();

    /**
     * The appender only collects lines into the list above; it prints nothing.
     */
    final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            log.add(event.getLevel() + " " + event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            // No layout is needed, since the rendered message is used directly.
            return false;
        }
    };

    @BeforeEach
    void captureLog() {
        // Attached before each test and detached after it, so one test never sees another test's
        // log lines.
        org.apache.log4j.Logger.getRootLogger().addAppender(appender);
    }

    @AfterEach
    void releaseLog() {
        org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
    }

    static int run(String... args) {
        // runWithStatus returns the exit status instead of ending the JVM, which lets a test
        // assert on it.
        return new ScanClient().runWithStatus(args);
    }

    static String write(Path file, String text) throws IOException {
        // Parent directories are created first, so nested paths such as "sub/lib.so" can be
        // written directly.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /** A folder with a file, a sub-folder with a library, and a zip holding one file. */
    Path tree() throws IOException {
        Path src = tmp.resolve("src");
        write(src.resolve("a.txt"), "a\n");
        write(src.resolve("sub/lib.so"), "hello world\n");
        // The zip is closed by try-with-resources before anything reads it, so its central
        // directory is complete.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(src.resolve("z.zip")))) {
            zip.putNextEntry(new ZipEntry("in.txt"));
            zip.write("inside".getBytes(StandardCharsets.UTF_8));
        }
        return src;
    }

    static List<Path> files(Path dir, String suffix) throws IOException {
        // A directory that was never created gives an empty list, so a count assertion fails with
        // a clear size rather than an IO error.
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> all = Files.walk(dir)) {
            // The walk is recursive and matches on the suffix only, so ".json" does not match
            // ".jsonld" files.
            return all.filter(p -> p.toString().endsWith(suffix)).collect(Collectors.toList());
        }
    }

    static JsonNode onlyScan(Path out) throws IOException {
        List<Path> scans = files(out.resolve("data"), ".json");
        // The found paths are the failure message when the count is not one.
        assertEquals(1, scans.size(), scans.toString());
        return JSON.readTree(scans.get(0).toFile());
    }

    static List<String> names(JsonNode scan) {
        List<String> names = new ArrayList<>();
        // Names are taken in node order, so an index here is also the index into scanNodeList.
        scan.get("scanNodeList").forEach(node -> names.add(node.get("name").asText()));
        return names;
    }

    @Test
    void helpListsEveryOptionAndTheEnvironment() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is captured only for the run and restored in finally, even if the run
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            assertEquals(0, run("--help"));
        } finally {
            System.setOut(stdout);
        }
        String help = out.toString();
        // The help must name dry-run, exclusion, certificate and verbosity options as well as the
        // environment variables for the password and the certificate password.
        for (String option : new String[] { "--dryRunWriteDir <directory>", "--exclude-from", "--tlscertpass", "--verbose", "BD_HUB_PASSWORD",
                "BD_HUB_CLIENTCERT_PASS" }) {
            assertTrue(help.contains(option), option);
        }
    }

    @Test
    void usageErrorsExitWithTheUsageStatus() {
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // Exit status 64 marks a usage error. The three runs are a write directory with no
            // path to scan, a read file that is the declared component file rather than the scan,
            // and --project combined with --dryRunReadFile. Their messages are checked below.
            assertEquals(64, run("--dryRunWriteDir", tmp.toString()));
            assertEquals(64, run("--dryRunReadFile", "scan.jsonld"));
            assertEquals(64, run("--dryRunReadFile", "scan.json", "--project", "p"));
        } finally {
            System.setErr(stderr);
        }
        String messages = err.toString();
        assertTrue(messages.contains("Nothing to scan"), messages);
        assertTrue(messages.contains("not its declared component file"), messages);
        assertTrue(messages.contains("cannot be used with --dryRunReadFile"), messages);
    }

    @Test
    void dryRunWritesOneScanPerPathWithSignatures() throws IOException {
        Path src = tree();
        Path other = Files.createDirectories(tmp.resolve("other"));
        write(other.resolve("c.txt"), "c");
        Path out = tmp.resolve("out");

        // Two input paths produce two separate scan files.
        assertEquals(0, run("--dryRunWriteDir", out.toString(), src.toString(), other.toString()));

        List<Path> scans = files(out.resolve("data"), ".json");
        assertEquals(2, scans.size());
        // The scan of src is the file whose name contains "-src-"; the other belongs to "other".
        JsonNode scan = JSON.readTree((scans.get(0).toString().contains("-src-") ? scans.get(0) : scans.get(1)).toFile());
        // baseDir records the path exactly as it was given.
        assertEquals(src.toString(), scan.get("baseDir").asText());
        List<String> names = names(scan);
        // The scan lists folders, files and the entry inside the zip.
        for (String name : new String[] { "src", "a.txt", "sub", "lib.so", "z.zip", "in.txt" }) {
            assertTrue(names.contains(name), name + " in " + names);
        }
        JsonNode lib = scan.get("scanNodeList").get(names.indexOf("lib.so"));
        // The expected FILE_SHA1 signature of lib.so's content is fixed here.
        assertEquals("22596363b3de40b06f981fb85d82312e8c0ed511", lib.get("signatures").get("FILE_SHA1").asText());
    }

    @Test
    void missingPathFailsWithNoInput() {
        // Exit status 66 marks missing input, and an ERROR line names the absent path.
        assertEquals(66, run("--dryRunWriteDir", tmp.resolve("out").toString(), tmp.resolve("absent").toString()));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("ERROR") && line.contains("absent")), log.toString());
    }

    @Test
    void declaredComponentsGoBesideTheScan() throws IOException {
        Path src = tmp.resolve("src");
        // A Gemfile.lock gives a declared component, while a package.json without installed
        // modules only produces a warning that mentions "npm install".
        write(src.resolve("Gemfile.lock"), "GEM\n  remote: https://rubygems.org/\n  specs:\n    rack (2.2.3)\n\nPLATFORMS\n  ruby\n\nDEPENDENCIES\n  rack\n");
        write(src.resolve("app/package.json"), "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"left-pad\":\"^1.3.0\"}}");
        Path out = tmp.resolve("out");

        assertEquals(0, run("--dryRunWriteDir", out.toString(), src.toString()));

        // Only one .jsonld file is written, and it holds the gem.
        List<Path> boms = files(out.resolve("data"), ".jsonld");
        assertEquals(1, boms.size());
        String bom = new String(Files.readAllBytes(boms.get(0)), StandardCharsets.UTF_8);
        assertTrue(bom.contains("rack"), bom);
        // The component file is named after the scan file with "ld" appended.
        assertTrue(boms.get(0).toString().equals(files(out.resolve("data"), ".json").get(0) + "ld"));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("WARN") && line.contains("npm install")), log.toString());
    }

    @Test
    void excludedFoldersAreLeftOut() throws IOException {
        Path src = tree();
        write(src.resolve("skip/s.txt"), "s");
        write(src.resolve("listed/l.txt"), "l");
        write(src.resolve("ignored/i.txt"), "i");
        write(src.resolve("global/g.txt"), "g");
        // Four exclusion sources are combined: --exclude, an --exclude-from list, a .bdignore in
        // the scanned folder and a global file named by a system property.
        write(src.resolve(".bdignore"), "/ignored/\n");
        String list = write(tmp.resolve("excludes.txt"), "/listed/\n");
        String global = write(tmp.resolve("global-ignore"), "/global/\n");
        Path out = tmp.resolve("out");

        // The property is cleared in finally so that later tests do not pick up the global
        // excludes.
        System.setProperty("blackduck.scan.excludesFile", global);
        try {
            assertEquals(0, run("--dryRunWriteDir", out.toString(), "--exclude", "/skip/", "--exclude-from", list, src.toString()));
        } finally {
            System.clearProperty("blackduck.scan.excludesFile");
        }
        // onlyScan also asserts that exactly one scan file was written.
        List<String> names = names(onlyScan(out));
        assertTrue(names.contains("lib.so"), names.toString());
        for (String left : new String[] { "skip", "s.txt", "listed", "l.txt", "ignored", "i.txt", "global", "g.txt" }) {
            assertFalse(names.contains(left), left + " in " + names);
        }

        // A missing --exclude-from file is missing input and exits with 66.
        assertEquals(66, run("--dryRunWriteDir", out.toString(), "--exclude-from", tmp.resolve("none.txt").toString(), src.toString()));
    }

    @Test
    void nameProjectReleaseAndLogTravelWithTheScan() throws IOException {
        Path src = tree();
        Path out = tmp.resolve("out");
        Path logs = tmp.resolve("logs");

        // The name, project and release options are written into the scan JSON, and --logDir
        // receives a log file.
        assertEquals(0, run("--dryRunWriteDir", out.toString(), "--logDir", logs.toString(), "--name", "nightly", "--project", "shop", "--release", "2.1",
                src.toString()));

        JsonNode scan = onlyScan(out);
        assertEquals("nightly", scan.get("name").asText());
        assertEquals("shop", scan.get("project").asText());
        assertEquals("2.1", scan.get("release").asText());
        // Log files end up in a "log" subdirectory of the given log directory.
        List<Path> logFiles = files(logs.resolve("log"), ".log");
        assertEquals(1, logFiles.size());
        String name = logFiles.get(0).getFileName().toString();
        // The log file name contains no colon.
        assertFalse(name.contains(":"), name);
        // The log file name begins with the name ScanUtil generates for the scanned path.
        assertTrue(name.startsWith(ScanUtil.generatedScanName(src.toString())), name);
    }

    @Test
    void selfTestScansTheTestArchive() throws IOException {
        String archive = "jetty-distribution-7.4.3.v20110701.zip";
        // Starts from the first class path entry and switches to an entry ending with the archive
        // name if there is one.
        Path cached = Paths.get(System.getProperty("java.class.path").split(File.pathSeparator)[0]);
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.endsWith(archive)) {
                cached = Paths.get(entry);
            }
        }
        // The archive is copied into java.io.tmpdir under its own name, replacing any earlier
        // copy.
        Files.copy(cached, Paths.get(System.getProperty("java.io.tmpdir"), archive), StandardCopyOption.REPLACE_EXISTING);
        Path written = Paths.get(System.getProperty("java.io.tmpdir"), "scan.cli");
        // Scans of the archive under tmpdir/scan.cli are counted before the run, because that
        // directory is not cleaned between runs.
        long before = files(written, ".json").stream().filter(p -> p.toString().contains("jetty-distribution")).count();

        assertEquals(0, run("--selfTest", "--dryRunWriteDir", tmp.toString()));

        // The self test adds exactly one scan of the archive to that directory.
        assertEquals(before + 1, files(written, ".json").stream().filter(p -> p.toString().contains("jetty-distribution")).count());
    }
}
