/*
 * Runs ClientScanGatherer over files written into a temporary folder, then checks the scan nodes
 * it returns and the BDIO document it hands to the callback. Each test writes a tree with the
 * write helpers and calls scan(). It then reads two pieces of state filled during the scan: calls,
 * the names of callback methods in call order, and components, the document's Component nodes
 * keyed by external id. The cases are plain files, a zip archive, an npm project with and without
 * node_modules, a shrinkwrap, and a Gemfile.lock.
 */
package com.garnorio.scan.fsscanner.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garnorio.rxfiles.file.Filter;
import com.garnorio.scan.api.ClientSignatureType;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.fsscanner.api.BdioCallback;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientScanGathererTest {

    /**
     * Content of a binary file; the expected signature is the SHA-1 of exactly these bytes.
     */
    private static final byte[] LIB_SO = { 0x7f, 'E', 'L', 'F', 0, 1, 2, 3 };
    private static final String LODASH = "{\"name\":\"lodash\",\"version\":\"4.17.21\"}";
    /**
     * The project asks for lodash by the range ^4.17.0 while LODASH is the installed package at
     * 4.17.21, so a scan with node_modules must report the installed version.
     */
    private static final String WEB_PACKAGE = "{\"name\":\"web\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"^4.17.0\"}}";

    /**
     * JUnit makes a fresh folder for each test, so one test's files never show up in another's
     * scan.
     */
    @TempDir
    Path dir;

    /**
     * JUnit's default lifecycle makes a new instance per test, so these start empty in each test.
     */
    private final List<String> calls = new ArrayList<>();
    private final Map<String, JsonNode> components = new HashMap<>();

    /** Records the callback calls and indexes the BOM's components by external id. */
    private final BdioCallback callback = new BdioCallback() {
        @Override
        public void onComplete(ByteSource bdio) {
            calls.add("onComplete");
            try {
                // Parses the whole document as JSON and walks its @graph array, keeping only
                // Component nodes under the externalId of their first external identifier; a later
                // node with the same id replaces an earlier one.
                for (JsonNode node : new ObjectMapper().readTree(bdio.read()).get("@graph")) {
                    if (node.get("@type").asText().equals("Component")) {
                        components.put(node.get("externalIdentifier").get(0).get("externalId").asText(), node);
                    }
                }
            } catch (IOException e) {
                // onComplete declares no checked exception, so the read failure is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void pleaseRunNpmInstall() {
            calls.add("pleaseRunNpmInstall");
        }

        @Override
        public void unknownNpmVersion() {
            calls.add("unknownNpmVersion");
        }

        @Override
        public void noDeclaredComponentsFound() {
            calls.add("noDeclaredComponentsFound");
        }
    };

    /** Built and run the way ScanClient does it, with the white list properties unset. */
    private ScanContainerView scan() {
        // MD5 is off and both SHA-1 kinds are on; with the properties unset, the signatures
        // asserted below come from the gatherer's own white lists.
        ClientScanGatherer gatherer = ClientScanGatherer.getBuilder().collectMd5(false).collectSha1(true)
                .collectCleanSha1(true)
                .hashWhiteList(ScanApiUtil.getPropertyAsArray("blackduck.scan.cli.hashwhitelist"))
                .cleanHashWhiteList(ScanApiUtil.getPropertyAsArray("blackduck.scan.cli.cleanhashwhitelist"))
                .build();
        gatherer.setFilter(Filter.create(dir).asPathMatcher());
        gatherer.setBdioCallback(callback);
        // The scan's URI and path are the temp folder, which the first test relies on when it
        // checks that node paths never contain it.
        ScanView theScan = new ScanView(gatherer.getScanContainerVersion(), gatherer.getSignatureVersion(), null,
                "host", "SN#test", dir.toUri(), null, dir.toString());
        return gatherer.read(theScan);
    }

    private void write(String path, String content) throws IOException {
        write(path, content.getBytes(UTF_8));
    }

    private void write(String path, byte[] content) throws IOException {
        // Parent folders are created first so nested paths such as
        // web/node_modules/lodash/package.json can be written in one call.
        Files.createDirectories(dir.resolve(path).getParent());
        Files.write(dir.resolve(path), content);
    }

    @Test
    void readsFilesFoldersArchiveEntriesAndDeclaredComponents() throws IOException {
        write("lib.so", LIB_SO);
        write("app.js", "var a = 1;\n");
        write("notes.txt", "not white-listed\n");
        write("sub/c.c", "int c;\n");
        try (OutputStream out = Files.newOutputStream(dir.resolve("z.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("d/e.js"));
            zip.write("var e = 2;\n".getBytes(UTF_8));
        }
        write("web/package.json", WEB_PACKAGE);
        write("web/node_modules/lodash/package.json", LODASH);
        // The lock file lists rack 2.2.3 and rack-test 1.1.0, which needs rack; only rack-test is
        // a direct dependency.
        write("Gemfile.lock", "GEM\n  remote: https://rubygems.org/\n  specs:\n    rack (2.2.3)\n"
                + "    rack-test (1.1.0)\n      rack (>= 1.0, < 3)\n\nPLATFORMS\n  ruby\n\n"
                + "DEPENDENCIES\n  rack-test\n");

        ScanContainerView result = scan();

        assertNull(result.getScanProblem());
        assertEquals(Collections.emptyList(), result.getScanProblemList());
        Map<String, ScanNode> byPath = new HashMap<>();
        Map<NodeType, Integer> kinds = new EnumMap<>(NodeType.class);
        for (ScanNode node : result.getScanNodeList()) {
            // The archive's root node has an empty name and carries the zip's path, so the added
            // "!" files it under "z.zip!", apart from the zip file itself.
            byPath.put(node.getPath() + (node.getName().isEmpty() ? "!" : ""), node);
            kinds.merge(node.getType(), 1, Integer::sum);
            // No node path may contain the absolute temp folder.
            assertFalse(node.getPath().contains(dir.toString()), node.toString());
        }
        // root, sub, web, node_modules, lodash, the zip's root and d; the zip; 8 files
        assertEquals(ImmutableMap.of(NodeType.FILE, 8, NodeType.DIRECTORY, 7, NodeType.ARCHIVE, 1), kinds);
        // The kinds add up to 8 + 7 + 1 = 16 nodes, so 16 keys mean no two nodes share a path key.
        assertEquals(16, byPath.size());

        // The default white lists: SHA-1 for binaries such as .so, clean SHA-1 for sources.
        assertEquals(ImmutableMap.of(ClientSignatureType.FILE_SHA1, Hashing.sha1().hashBytes(LIB_SO).toString()),
                byPath.get("lib.so").getSignatures());
        // The clean SHA-1 here is the hash of the source with its whitespace removed: "var a =
        // 1;\n" becomes "vara=1;".
        assertEquals(ImmutableMap.of(ClientSignatureType.FILE_CLEAN_SHA1, Hashing.sha1().hashString("vara=1;", UTF_8).toString()),
                byPath.get("app.js").getSignatures());
        assertTrue(byPath.get("sub/c.c").getSignatures().containsKey(ClientSignatureType.FILE_CLEAN_SHA1));
        // notes.txt fits neither list, so it gets no signature at all.
        assertEquals(Collections.emptyMap(), byPath.get("notes.txt").getSignatures());
        // The archive's root carries the archive's relative path; entries are paths inside it.
        assertEquals(byPath.get("z.zip").getId(), byPath.get("z.zip!").getParentId());
        assertEquals(byPath.get("z.zip!").getId(), byPath.get("/d/").getParentId());
        assertEquals("z.zip!/", byPath.get("/d/e.js").getArchiveUri());
        assertTrue(byPath.get("/d/e.js").getSignatures().containsKey(ClientSignatureType.FILE_CLEAN_SHA1));

        // With node_modules present, no npm callback fires, only onComplete.
        assertEquals(Arrays.asList("onComplete"), calls);
        // Three components: lodash from node_modules, plus rack and rack-test from the lock file;
        // npm ids read name@version, gem ids name-version.
        assertEquals(3, components.size(), components.keySet().toString());
        assertEquals("lodash", components.get("lodash@4.17.21").get("name").asText());
        assertEquals("https://rubygems.org/gems/rack/versions/2.2.3", components.get("rack-2.2.3").get("@id").asText());
        // rack-test's first relationship points at rack's @id, the dependency taken from the
        // indented line under rack-test.
        assertEquals(components.get("rack-2.2.3").get("@id"),
                components.get("rack-test-1.1.0").get("relationship").get(0).get("related"));
    }

    @Test
    void npmProjectWithoutNodeModulesAsksForNpmInstall() throws IOException {
        write("web/package.json", WEB_PACKAGE);

        // Without node_modules, lodash has no installed version, so its id is the bare name and
        // its @id the registry's package page.
        scan();

        // The calls are sorted because only which callbacks fire is asserted, not their order.
        assertEquals(Arrays.asList("onComplete", "pleaseRunNpmInstall"), sortedCalls());
        assertEquals("https://registry.npmjs.org/lodash/", components.get("lodash").get("@id").asText());
    }

    @Test
    void shrinkwrapGivesExactVersionsAndWhatItLacksStaysUnknown() throws IOException {
        // package.json asks for a and express; the shrinkwrap pins a with its children b and c and
        // adds an extraneous x, but lists no express.
        write("web/package.json", "{\"dependencies\":{\"a\":\"^1.0.0\",\"express\":\"^4.0.0\"}}");
        write("web/npm-shrinkwrap.json", "{\"name\":\"web\",\"dependencies\":{"
                + "\"a\":{\"version\":\"1.0.0\",\"from\":\"a@^1.0.0\",\"resolved\":\"https://npm.example/a-1.0.0.tgz\","
                + "\"dependencies\":{\"b\":{\"version\":\"2.0.0\"},\"c\":{\"version\":\"^3.0.0\"}}},"
                + "\"x\":{\"version\":\"9.9.9\",\"extraneous\":true}}}");

        scan();

        // express has no resolved version anywhere, which brings the unknownNpmVersion call.
        assertEquals(Arrays.asList("onComplete", "unknownNpmVersion"), sortedCalls());
        // A range is no version: c is left out, express is named without one; extraneous x is dropped.
        assertEquals(ImmutableMap.of("a@1.0.0", "https://npm.example/a-1.0.0.tgz",
                "b@2.0.0", "https://registry.npmjs.org/b/-/b-2.0.0.tgz",
                "express", "https://registry.npmjs.org/express/"), ids());
        // A node carries the resolved version, and the requested range only when nothing resolved.
        assertEquals("1.0.0", components.get("a@1.0.0").get("version").asText());
        assertEquals("^4.0.0", components.get("express").get("version").asText());
        // b has no resolved URL, so its @id is the registry tarball built from name and version,
        // while a keeps the resolved URL given in the shrinkwrap.
        assertEquals("https://registry.npmjs.org/b/-/b-2.0.0.tgz",
                components.get("a@1.0.0").get("relationship").get(0).get("related").asText());
    }

    /**
     * Sorts the shared list in place, so calls stays sorted afterwards.
     */
    private List<String> sortedCalls() {
        Collections.sort(calls);
        return calls;
    }

    private Map<String, String> ids() {
        Map<String, String> ids = new HashMap<>();
        for (Map.Entry<String, JsonNode> component : components.entrySet()) {
            ids.put(component.getKey(), component.getValue().get("@id").asText());
        }
        return ids;
    }
}
