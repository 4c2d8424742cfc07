/*
 * Reads a ZIP archive through Commons Compress ZipFile, opened on the channel that
 * ZipDetector.openOffsetChannel returns for the byte source. create builds the reader, and
 * getNextEntry then walks the central directory's entries once. getInputStream opens each entry's
 * data, and close releases the ZipFile.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import com.garnorio.rxfiles.archivers.zip.ZipDetector;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.util.Enumeration;
import java.util.zip.ZipException;

import javax.annotation.Nullable;

public class ZipArchiveReader implements ArchiveReader<ZipArchiveEntry> {

    private final URI archiveIdentifier;
    private final ZipFile zipFile;
    /**
     * The enumeration is taken once in the constructor, so a reader can pass over its entries only
     * one time.
     */
    private final Enumeration<ZipArchiveEntry> entries;

    private ZipArchiveReader(URI archiveIdentifier, ZipFile zipFile) {
        this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
        this.zipFile = Preconditions.checkNotNull(zipFile);
        this.entries = zipFile.getEntries();
    }

    public static ZipArchiveReader create(URI identifier, ResourceByteSource bytes, @Nullable String encoding)
            throws IOException, ArchiveException {
        // If ZipFile construction fails, the channel opened here is closed in the catch blocks
        // before rethrowing.
        SeekableByteChannel archiveChannel = ZipDetector.openOffsetChannel(bytes);
        try {
            boolean useUnicodeExtraFields = true;
            // The true flag makes ZipFile read entry names from Unicode extra fields when an entry
            // has them, rather than only from the given encoding.
            ZipFile zipFile = new ZipFile(archiveChannel, identifier.toString(), encoding, useUnicodeExtraFields);
            return new ZipArchiveReader(identifier, zipFile);
        } catch (ZipException e) {
            // No reader owns the channel yet, so it is closed here.
            archiveChannel.close();
            // ZipException is a subclass of IOException, so it must be caught first. That way
            // malformed ZIP data surfaces as ArchiveException, while other I/O failures pass
            // through unchanged.
            throw new ArchiveException(e.getMessage(), e);
        } catch (IOException e) {
            archiveChannel.close();
            throw e;
        }
    }

    @Override
    public ZipArchiveEntry getNextEntry() throws IOException {
        // Returns null once the enumeration is used up, which marks the end of the archive.
        return entries.hasMoreElements() ? entries.nextElement() : null;
    }

    @Override
    public ArchiveEntryFileAttributes getEntryFileAttributes(ZipArchiveEntry entry) {
        return new ZipArchiveFileAttributes(archiveIdentifier, entry, null);
    }

    @Override
    public InputStream getInputStream(ZipArchiveEntry entry) throws IOException {
        try {
            return zipFile.getInputStream(entry);
        } catch (UnsupportedZipFeatureException e) {
            // An entry using a ZIP feature the library cannot read does not throw here. The caller
            // gets the stream from EntryFailureException.failStream instead, so scanning can go on
            // with the other entries.
            return new EntryFailureException(archiveIdentifier, entry.getName(), e).failStream();
        }
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }

}
