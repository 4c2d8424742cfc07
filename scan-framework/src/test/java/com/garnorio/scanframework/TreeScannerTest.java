/*
 * Runs TreeScanner over a temporary tree holding plain files, an excluded folder, a per-directory
 * ignore file and zip, gzipped tar and 7z archives, one nested inside another, then checks which
 * assets come out, their attributes and their identifiers. Assets are keyed by a name built from
 * their HID, with ! marking each step into an archive. A second test checks that a truncated zip
 * is reported once through the error handler and still listed, while a gzip with no archive inside
 * is a plain file.
 */
package com.garnorio.scanframework;

import static com.garnorio.rxfiles.archive.TestArchives.gzip;
import static com.garnorio.rxfiles.archive.TestArchives.tar;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnorio.rxfiles.file.FileSystem;
import com.garnorio.rxfiles.file.Filter;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreeScannerTest {

    /**
     * 13 bytes: 5 for hello, a tab, 5 for world, then CR LF; with the tab, CR and LF dropped, the
     * printable digest is that of helloworld.
     */
    private static final byte[] A_TXT = "hello\tworld\r\n".getBytes(UTF_8);

    private final List<Throwable> errors = new ArrayList<>();
    /**
     * Both kinds of error land in one list, so a test can require none or count them.
     */
    private final ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public void doResourceError(final Throwable failure) {
            errors.add(failure);
        }

        @Override
        public void doAssetAttributeError(final Throwable failure) {
            errors.add(failure);
        }
    };

    @TempDir
    Path root;

    @Test
    void scansFilesFoldersAndArchiveEntriesLeavingOutExcludedFolders() throws IOException {
        Files.write(root.resolve("a.txt"), A_TXT);
        Files.createDirectories(root.resolve("sub/hidden"));
        Files.write(root.resolve("sub/b.txt"), "b".getBytes(UTF_8));
        Files.write(root.resolve("sub/hidden/h.txt"), "h".getBytes(UTF_8));
        Files.write(root.resolve("sub/.bdignore"), "# comment\n/hidden/\n".getBytes(UTF_8));
        Files.createDirectories(root.resolve("skip"));
        Files.write(root.resolve("skip/s.txt"), "s".getBytes(UTF_8));
        Files.write(root.resolve("sub/inner.zip"), zip("x/y.txt", A_TXT, ".git/HEAD", "ref".getBytes(UTF_8)));
        Files.write(root.resolve("c.tar.gz"), gzip(tar("t/one.txt", "one".getBytes(UTF_8), "t/nested.zip", zip("n.txt", A_TXT))));
        write7z(root.resolve("d.7z"), "s.txt", A_TXT);

        // Built and configured the way the scan engine does it, with a client-style exclude filter.
        final Filter filter = Filter.create(root, new Function<String, Iterable<String>>() {
            @Override
            public Iterable<String> apply(final String pattern) {
                // Only patterns that start and end with a slash are kept, so /skip/ and /hidden/
                // from the ignore file apply and the comment line does not.
                return pattern.startsWith("/") && pattern.endsWith("/") ? ImmutableSet.of(pattern) : ImmutableSet.<String>of();
            }
        });
        filter.exclude("/skip/");
        filter.excludePerDirectory(".bdignore");
        final FileSystem scanRoot = FileSystem.from(root);
        final TreeScanner<Long> scanner = TreeScanner.create(new AtomicLong(), scanRoot.roots());
        // Registering a key is what makes its attribute appear; SHA1 and SHA1_ASCII_PRINTABLE are
        // digest keys filled from content.
        scanner.with(StandardAssetAttributes.IS_DIRECTORY).with(StandardAssetAttributes.IS_ARCHIVE)
                .with(StandardAssetAttributes.SIZE).with(StandardAssetAttributes.SHA1)
                .with(StandardAssetAttributes.SHA1_ASCII_PRINTABLE);
        scanner.with(errorHandler);
        final List<Asset> assets = scanner
                .scanPaths(scanRoot.walk().including(filter.asPathMatcher()).getPaths())
                .filter(AssetFilter.defaultExcludes())
                .toList().toBlocking().single();

        final HID rootHid = HID.from(root);
        final Map<String, Asset> byName = new HashMap<>();
        for (final Asset asset : assets) {
            // name gives, for example, c.tar.gz!/t/nested.zip!/n.txt: the entry path inside
            // nested.zip, after its container's name, after c.tar.gz relative to the root.
            byName.put(name(rootHid, asset.get(StandardAssetAttributes.HID)), asset);
        }
        // skip and sub/hidden are missing because of the filter, and the .git entries of inner.zip
        // are missing though the zip holds them; each archive appears as its file plus a root
        // ending in !/.
        assertEquals(ImmutableSet.of("", "a.txt", "sub", "sub/b.txt", "sub/.bdignore",
                "sub/inner.zip", "sub/inner.zip!/", "sub/inner.zip!/x", "sub/inner.zip!/x/y.txt",
                "c.tar.gz", "c.tar.gz!/", "c.tar.gz!/t", "c.tar.gz!/t/one.txt", "c.tar.gz!/t/nested.zip",
                "c.tar.gz!/t/nested.zip!/", "c.tar.gz!/t/nested.zip!/n.txt",
                "d.7z", "d.7z!/", "d.7z!/s.txt"), byName.keySet());
        // Equal sizes show that no two assets share a name.
        assertEquals(assets.size(), byName.size());
        assertTrue(errors.isEmpty(), errors.toString());

        // Each asset's parent identifier is its parent's identifier; the root has none.
        for (final Asset asset : assets) {
            final HID hid = asset.get(StandardAssetAttributes.HID);
            if (hid.equals(rootHid)) {
                assertNull(scanner.getParentIdentifier(asset));
            } else {
                // The parent asset is found through the parent HID, so an archive root's parent is
                // the archive file and a folder's parent is its folder.
                assertEquals(scanner.getIdentifier(byName.get(name(rootHid, hid.getParent()))),
                        scanner.getParentIdentifier(asset), hid.toString());
            }
        }
        for (final String archive : new String[] {"sub/inner.zip", "c.tar.gz", "c.tar.gz!/t/nested.zip", "d.7z"}) {
            // An archive file counts as an archive and not a directory, while its root below it is
            // a directory.
            assertTrue(byName.get(archive).check(StandardAssetAttributes.IS_ARCHIVE), archive);
            assertFalse(byName.get(archive).check(StandardAssetAttributes.IS_DIRECTORY), archive);
        }
        assertTrue(byName.get("c.tar.gz!/").check(StandardAssetAttributes.IS_DIRECTORY));
        // The scheme follows the archive format, tar, not the gzip layer around it.
        assertEquals("tar", byName.get("c.tar.gz!/t/one.txt").get(StandardAssetAttributes.HID).getScheme());
        for (final String file : new String[] {"a.txt", "sub/inner.zip!/x/y.txt", "c.tar.gz!/t/nested.zip!/n.txt", "d.7z!/s.txt"}) {
            final Asset asset = byName.get(file);
            // Each copy of A_TXT, whether on disk or three archives deep, gives the same size and
            // both digests.
            assertEquals(Long.valueOf(A_TXT.length), asset.get(StandardAssetAttributes.SIZE), file);
            assertEquals(Hashing.sha1().hashBytes(A_TXT), asset.get(StandardAssetAttributes.SHA1), file);
            assertEquals(Hashing.sha1().hashString("helloworld", UTF_8),
                    asset.get(StandardAssetAttributes.SHA1_ASCII_PRINTABLE), file);
        }
    }

    @Test
    void reportsBrokenArchiveAndStillListsIt() throws IOException {
        final byte[] zip = zip("x.txt", A_TXT);
        // Only the last 10 bytes are dropped, so the file starts like a zip but cannot be read as
        // one.
        Files.write(root.resolve("broken.zip"), Arrays.copyOf(zip, zip.length - 10));
        Files.write(root.resolve("plain.gz"), gzip(A_TXT));

        final TreeScanner<Long> scanner = TreeScanner.create(new AtomicLong(), FileSystem.from(root).roots());
        scanner.with(errorHandler);
        final List<Asset> assets = scanner.scanPaths(FileSystem.from(root).walk().getPaths()).toList().toBlocking().single();

        // Three assets: the root folder, broken.zip and plain.gz, with no entries from either
        // file.
        assertEquals(3, assets.size());
        for (final Asset asset : assets) {
            assertFalse(asset.check(StandardAssetAttributes.IS_ARCHIVE), asset.toString());
        }
        // A compressed file holding no archive is a plain file, only the broken zip is an error.
        assertEquals(1, errors.size(), errors.toString());
        // The error names the file it came from.
        assertTrue(errors.get(0).getMessage().contains("broken.zip"), errors.get(0).getMessage());
    }

    private static String name(final HID root, final HID hid) {
        // Recurses up the containers: the root folder itself maps to the empty string and an
        // archive root to its file's name plus !/.
        return hid.hasContainer() ? name(root, hid.getContainer()) + "!" + hid.getPath() : root.getRelativizedPath(hid);
    }

    private static byte[] zip(final Object... namesAndContents) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                // Entries are deflated; names and contents alternate as in TestArchives.tar.
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                zip.write((byte[]) namesAndContents[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void write7z(final Path file, final String name, final byte[] content) throws IOException {
        // Writes one entry with its size set, so d.7z holds only s.txt.
        try (SevenZOutputFile sevenZ = new SevenZOutputFile(file.toFile())) {
            final SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName(name);
            entry.setSize(content.length);
            sevenZ.putArchiveEntry(entry);
            sevenZ.write(content);
            sevenZ.closeArchiveEntry();
        }
    }
}
