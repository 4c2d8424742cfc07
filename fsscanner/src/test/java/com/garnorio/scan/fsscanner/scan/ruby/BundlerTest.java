/*
 * Exercises Bundler lockfile parsing and the Gem version and platform helpers. parse runs UTF-8
 * text through Bundler.LockfileParser and then Ruby.generateLockfile, the same two steps a
 * lockfile on disk would take. describe flattens each resulting entry into one line of name,
 * version, platform, declared versions, remotes and transitive name/version pairs, so a whole
 * lockfile can be compared as a list of strings. The version and platform tests call Gem directly
 * and do not involve the parser.
 */
package com.garnorio.scan.fsscanner.scan.ruby;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BundlerTest {

    /**
     * The text is read from an in-memory stream, so no file is involved.
     */
    private static Lockfile parse(String text) throws IOException {
        return Ruby.generateLockfile(new Bundler.LockfileParser(new ByteArrayInputStream(text.getBytes(UTF_8))));
    }

    /** name version platform [declared] remotes -> transitive deps, one line per lockfile entry. */
    private static List<String> describe(Lockfile lockfile) {
        List<String> lines = new ArrayList<>();
        // A Lockfile is iterable over its entries; the test relies on that iteration order being
        // the sorted one.
        for (Lockfile.Dependency dep : lockfile) {
            StringBuilder line = new StringBuilder(dep.name() + " " + dep.version() + " " + dep.platform() + " "
                    + dep.declaredVersion() + " " + dep.remotes() + " ->");
            // Only the name and version of each transitive dependency are printed, which is enough
            // to show which locked entry a constraint resolved to.
            for (Lockfile.Dependency transitive : dep.dependencies()) {
                line.append(' ').append(transitive.name()).append(' ').append(transitive.version());
            }
            lines.add(line.toString());
        }
        return lines;
    }

    @Test
    void lockfileListsSpecsSortedWithDeclaredVersionsSourcesAndDependencies() throws IOException {
        // Covers every section kind: a GIT source with a revision and tag but no ref or branch, a
        // PATH source, a GEM source holding two platform variants of one gem, PLATFORMS,
        // DEPENDENCIES with "!" markers and constraints, and BUNDLED WITH.
        String lockfile = "GIT\n"
                + "  remote: https://git.example/gitgem.git\n"
                + "  revision: 0123abc\n"
                + "  tag: v0.1.0\n"
                + "  specs:\n"
                + "    gitgem (0.1.0)\n"
                + "\n"
                + "PATH\n"
                + "  remote: /opt/gems/localgem\n"
                + "  specs:\n"
                + "    localgem (1.0.0)\n"
                + "\n"
                + "GEM\n"
                + "  remote: https://rubygems.org/\n"
                + "  specs:\n"
                + "    rack-test (1.1.0)\n"
                + "      rack (>= 1.0, < 3)\n"
                + "    rack (2.2.3)\n"
                + "    nokogiri (1.10.4-java)\n"
                + "    nokogiri (1.10.4)\n"
                + "      mini_portile2 (~> 2.4.0)\n"
                + "    mini_portile2 (2.4.0)\n"
                + "\n"
                + "PLATFORMS\n"
                + "  java\n"
                + "  ruby\n"
                + "\n"
                + "DEPENDENCIES\n"
                + "  gitgem!\n"
                + "  localgem!\n"
                + "  nokogiri (~> 1.10, >= 1.10.4)\n"
                + "  rack-test\n"
                + "\n"
                + "BUNDLED WITH\n"
                + "   2.1.4\n";
        // A PATH remote is expected as the file URI of its directory, built through Paths here so
        // that the expected form matches the platform the test runs on.
        String path = Paths.get("/opt/gems/localgem").toUri().toString();
        // Sorted by name, version and platform, the plain ruby platform first; a git source is
        // "uri#ref", with the ref taken from the tag when there is no ref or branch.
        assertEquals(Arrays.asList(
                "gitgem 0.1.0 ruby [] [https://git.example/gitgem.git#v0.1.0] ->",
                "localgem 1.0.0 ruby [] [" + path + "] ->",
                "mini_portile2 2.4.0 ruby [] [https://rubygems.org/] ->",
                "nokogiri 1.10.4 ruby [~> 1.10, >= 1.10.4] [https://rubygems.org/] -> mini_portile2 2.4.0",
                "nokogiri 1.10.4 java [~> 1.10, >= 1.10.4] [https://rubygems.org/] ->",
                "rack 2.2.3 ruby [] [https://rubygems.org/] ->",
                "rack-test 1.1.0 ruby [] [https://rubygems.org/] -> rack 2.2.3"), describe(parse(lockfile)));
    }

    @Test
    void lockfileWithMergeConflictIsRejected() {
        // Git conflict markers anywhere in the text make parsing fail with an IOException whose
        // message mentions merge conflicts.
        IOException e = assertThrows(IOException.class, () -> parse("GEM\n<<<<<<<\n=======\n>>>>>>>\n"));
        assertTrue(e.getMessage().contains("merge conflicts"));
    }

    @Test
    void gemVersionsCanonicalizeAndCompareBySegment() {
        // Surrounding whitespace is accepted, an empty segment between dots is not, and the
        // constructor rejects a non-version with IllegalArgumentException.
        assertTrue(Gem.Version.correct(" 1.2.3 "));
        assertFalse(Gem.Version.correct("1..2"));
        assertThrows(IllegalArgumentException.class, () -> new Gem.Version("abc"));
        // create rewrites a "-" prerelease separator, so "1.0.0-beta" becomes "1.0.0.pre.beta".
        assertEquals("1.0.0.pre.beta", Gem.Version.create("1.0.0-beta").toString());
        // numeric segments compare as numbers, missing ones count as 0, a prerelease comes first
        assertTrue(new Gem.Version("1.10").compareTo(new Gem.Version("1.9")) > 0);
        assertEquals(0, new Gem.Version("1.0").compareTo(new Gem.Version("1.0.0")));
        assertTrue(new Gem.Version("1.0.0-beta").compareTo(new Gem.Version("1.0.0")) < 0);
        // The string segments compare as text, so "rc" sorts after "beta" and 1.0.0.rc1 is the
        // greater version.
        assertTrue(new Gem.Version("1.0.0.rc1").compareTo(new Gem.Version("1.0.0.beta2")) > 0);
    }

    @Test
    void gemPlatformsParseCpuOsAndVersion() {
        // Both null and "ruby" give the RUBY constant, and "current" gives the local platform.
        assertEquals(Gem.Platform.RUBY, Gem.Platform._new(null));
        assertEquals(Gem.Platform.RUBY, Gem.Platform._new("ruby"));
        assertEquals(Gem.Platform.local, Gem.Platform._new("current"));
        // Each row holds the input followed by the expected cpu, os and os version. Examples:
        // "i686" maps to cpu "x86", "darwin19" splits into os "darwin" and version "19", a bare
        // "mswin32" gets cpu "x86", and an os the parser does not know becomes "unknown".
        String[][] cases = {
                { "java", null, "java", null },
                { "x86_64-linux", "x86_64", "linux", null },
                { "i686-darwin19", "x86", "darwin", "19" },
                { "universal-java-11", "universal", "java", "11" },
                { "x64-mingw32", "x64", "mingw32", null },
                { "mswin32", "x86", "mswin32", null },
                { "x86-mswin32_60", "x86", "mswin32", "60" },
                { "sparc-plan9", "sparc", "unknown", null },
        };
        for (String[] c : cases) {
            // toArray lists cpu, os and version in that order; the input string is the failure
            // message.
            assertEquals(Arrays.asList(c[1], c[2], c[3]), Arrays.asList(new Gem.Platform(c[0]).toArray()), c[0]);
        }
    }
}
