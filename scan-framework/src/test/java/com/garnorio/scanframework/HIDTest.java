/*
 * Tests HID parsing of nested archive URIs, its container and parent chains, relativized paths and
 * the pre-order comparator.
 */
package com.garnorio.scanframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class HIDTest {

    private static URI entry(final String archiver, final URI archive, final String name) throws URISyntaxException {
        // Builds archiver:archive-uri#/name with the multi-argument URI constructor, which quotes
        // illegal characters, so the outer archive's own URI sits in the scheme-specific part and
        // the entry path in the fragment.
        return new URI(archiver, archive.toString(), "/" + name);
    }

    @Test
    void entryInsideNestedArchiveClimbsThroughArchiveRootsToTheFile() throws URISyntaxException {
        // The space, # and % in the file name check that quoting survives nesting and round trips.
        final URI file = Paths.get("/scan/my dir/a#1%.tar.gz").toUri();
        // The entry names ./lib/b.zip and x/y.txt/ come back normalized as /lib/b.zip and
        // /x/y.txt.
        final HID hid = HID.from(entry("zip", entry("tar", file, "./lib/b.zip"), "x/y.txt/"));

        assertEquals("zip", hid.getScheme());
        assertEquals("/x/y.txt", hid.getPath());
        assertEquals("y.txt", hid.getName());
        final HID inner = hid.getContainer();
        assertEquals("tar", inner.getScheme());
        assertEquals("/lib/b.zip", inner.getPath());
        assertEquals(HID.from(file), inner.getContainer());
        assertEquals("/scan/my dir/a#1%.tar.gz", inner.getContainer().getPath());

        // y.txt -> x -> zip root -> b.zip -> lib -> tar root -> the file
        final HID zipRoot = hid.getParent().getParent();
        assertTrue(zipRoot.isRoot());
        assertEquals(inner, zipRoot.getParent());
        assertTrue(inner.getParent().getParent().isRoot());
        assertEquals(HID.from(file), inner.getParent().getParent().getParent());

        assertEquals(hid, HID.from(hid.toUri()));
        assertEquals("x/y.txt", zipRoot.getRelativizedPath(hid));
        // The file is an ancestor through the parent chain, yet across an archive boundary no
        // relative path is given.
        assertNull(HID.from(file).getRelativizedPath(hid));
        assertEquals("my dir/a#1%.tar.gz", HID.from(Paths.get("/scan")).getRelativizedPath(inner.getContainer()));
    }

    @Test
    void preOrderPutsEveryHidAfterItsAncestorsAndKeepsSubtreesTogether() throws URISyntaxException {
        final URI zip = Paths.get("/d/a.zip").toUri();
        final HID a = HID.from(Paths.get("/d/a"));
        final HID aZip = HID.from(zip);
        final HID aZipRoot = HID.from(new URI("zip", zip.toString(), "/"));
        final HID aZipEntry = HID.from(entry("zip", zip, "z/e.txt"));
        final HID aZip2 = HID.from(Paths.get("/d/a.zip2"));
        final HID b = HID.from(Paths.get("/d/b"));
        // The root and entries of a.zip follow a.zip directly and come before a.zip2, so each
        // subtree stays in one run.
        final List<HID> expected = ImmutableList.of(HID.from(Paths.get("/d")), a, aZip, aZipRoot,
                aZipEntry.getParent(), aZipEntry, aZip2, b);

        final List<HID> shuffled = new ArrayList<>(expected);
        // Reversing gives an input in the opposite of the wanted order, so the comparator must do
        // all the sorting.
        Collections.reverse(shuffled);
        assertEquals(expected, HID.preOrder().sortedCopy(shuffled));
    }
}
