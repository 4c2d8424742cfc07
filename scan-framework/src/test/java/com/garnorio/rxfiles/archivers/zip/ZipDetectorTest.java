package com.garnorio.rxfiles.archivers.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ZipDetectorTest {

    /**
     * A stored entry a.txt of the given size after 100 bytes of other data: the central directory
     * starts 30 + 5 + size bytes into the archive.
     */
    private static byte[] prefixedZip(final int size) throws IOException {
        final byte[] content = new byte[size];
        Arrays.fill(content, (byte) 'a');
        final CRC32 crc = new CRC32();
        crc.update(content);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[100]);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            final ZipEntry entry = new ZipEntry("a.txt");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(size);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    @Test
    void findsTheArchiveAfterAPrefix() throws IOException {
        // 46 puts the central directory at 81; 45 at 80, 0x50, the first byte of "PK".
        for (final int size : new int[] { 46, 45 }) {
            final byte[] zip = prefixedZip(size);
            final ZipDetector detector = ZipDetector.create();
            detector.putBytes(zip, 0, zip.length);
            assertEquals(100, detector.offset(), "entry size " + size);
        }
    }
}
