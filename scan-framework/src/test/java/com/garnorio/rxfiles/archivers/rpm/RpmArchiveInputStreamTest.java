/*
 * Checks that RpmArchiveInputStream finds the first cpio entry of a minimal package, both from a
 * stream that fills each read and from one that returns at most ten bytes per read.
 */
package com.garnorio.rxfiles.archivers.rpm;

import static com.garnorio.rxfiles.archive.TestArchives.gzip;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.junit.jupiter.api.Test;

class RpmArchiveInputStreamTest {

    /**
     * A version 3.0 package with empty signature and header sections and a gzip cpio payload.
     */
    private static byte[] rpm(final String name, final byte[] content) throws IOException {
        final ByteArrayOutputStream cpio = new ByteArrayOutputStream();
        try (CpioArchiveOutputStream out = new CpioArchiveOutputStream(cpio)) {
            final CpioArchiveEntry entry = new CpioArchiveEntry(name, content.length);
            out.putArchiveEntry(entry);
            out.write(content);
            out.closeArchiveEntry();
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream rpm = new DataOutputStream(bytes);
        // Writes a 4-byte int and a 2-byte short followed by 90 zero bytes: 96 bytes before the
        // first section.
        rpm.writeInt(0xedabeedb);
        rpm.writeShort(0x0300);
        rpm.write(new byte[90]);
        // Each of the two sections is a 4-byte int and 12 zero bytes, 16 bytes apiece, so the
        // gzipped cpio payload starts at byte 128.
        for (int section = 0; section < 2; section++) {
            rpm.writeInt(0x8eade801);
            rpm.write(new byte[12]);
        }
        rpm.write(gzip(cpio.toByteArray()));
        return bytes.toByteArray();
    }

    @Test
    void readsAPackageFromAStreamThatHandsOutFewBytesAtATime() throws IOException {
        final byte[] rpm = rpm("usr/share/a.txt", "a".getBytes(UTF_8));
        final InputStream trickle = new FilterInputStream(new ByteArrayInputStream(rpm)) {
            @Override
            public int read(final byte[] b, final int off, final int len) throws IOException {
                // FilterInputStream routes read(byte[]) through this method too, so every bulk
                // read is cut to ten bytes and the 96 leading bytes alone take ten reads.
                return super.read(b, off, Math.min(len, 10));
            }
        };
        // The same package is read once whole and once in small pieces; both must yield the same
        // first entry name.
        for (final InputStream in : new InputStream[] { new ByteArrayInputStream(rpm), trickle }) {
            try (RpmArchiveInputStream rpmIn = new RpmArchiveInputStream(in)) {
                assertEquals("usr/share/a.txt", rpmIn.getNextEntry().getName());
            }
        }
    }
}
