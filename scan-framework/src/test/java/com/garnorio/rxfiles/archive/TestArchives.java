/*
 * Builds gzip and tar byte arrays in memory for the archive and scanner tests.
 */
package com.garnorio.rxfiles.archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Builds the archive bytes that the tests of this module scan.
 */
public final class TestArchives {

    private TestArchives() {
    }

    public static byte[] gzip(final byte[] content) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray writes the gzip trailer; reading the bytes earlier
        // would give an incomplete stream.
        try (OutputStream out = new GzipCompressorOutputStream(bytes)) {
            out.write(content);
        }
        return bytes.toByteArray();
    }

    /**
     * @param namesAndContents
     *            each entry's name (a String) followed by its content (a byte[])
     */
    public static byte[] tar(final Object... namesAndContents) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            // Arguments come in name, content pairs; an odd count fails on the missing content and
            // a wrong type fails the cast.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                final byte[] content = (byte[]) namesAndContents[i + 1];
                final TarArchiveEntry entry = new TarArchiveEntry((String) namesAndContents[i]);
                // The size is set before putArchiveEntry because the tar header written then
                // records it, and the content written must match it.
                entry.setSize(content.length);
                tar.putArchiveEntry(entry);
                tar.write(content);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }
}
