/*
 * Reads 7z archives through one SevenZFile opened on a channel from the byte source. getNextEntry
 * advances the file and remembers the entry it returned. getInputStream accepts only that same
 * entry object and returns a view that reads from the shared file. Closing an entry stream only
 * detaches it; closing the reader closes the SevenZFile.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.google.common.base.Equivalence;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All entry streams share one sequential SevenZFile. Only the most recently returned entry can be
 * read.
 */
public class SevenZArchiveReader implements ArchiveReader<SevenZArchiveEntry> {
    /**
     * Forwards reads to the shared SevenZFile. close drops the reference instead of closing the
     * file, because later entries still read from it.
     */
    private static class SevenZArchiveEntryInputStream extends InputStream {
        /**
         * Volatile so that a close on one thread is seen by reads on another; null means closed.
         */
        private volatile SevenZFile sevenZFile;

        private SevenZArchiveEntryInputStream(SevenZFile sevenZFile) {
            this.sevenZFile = Preconditions.checkNotNull(sevenZFile);
        }

        public boolean isOpen() {
            return this.sevenZFile != null;
        }

        private void ensureOpen() throws IOException {
            if (!isOpen()) {
                throw new IOException("Stream closed");
            }
        }

        @Override
        public void close() {
            this.sevenZFile = null;
        }

        @Override
        public int read() throws IOException {
            ensureOpen();
            return this.sevenZFile.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            ensureOpen();
            return this.sevenZFile.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            ensureOpen();
            return this.sevenZFile.read(b, off, len);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + (this.sevenZFile != null ? "" : "CLOSED") + "}";
        }
    }

    private final URI                                 archiveIdentifier;

    private final SevenZFile                 sevenZFile;

    /**
     * The entry last returned by getNextEntry, which getInputStream compares by identity.
     */
    private final AtomicReference<SevenZArchiveEntry> currentEntry = new AtomicReference<>();

    private SevenZArchiveReader(URI archiveIdentifier, SevenZFile sevenZFile) {
        this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
        this.sevenZFile = Preconditions.checkNotNull(sevenZFile);
    }

    /**
     * Failures thrown directly from SevenZFile are rethrown as ArchiveException. Any other
     * IOException passes through unchanged.
     */
    public static SevenZArchiveReader create(URI identifier, ResourceByteSource bytes) throws IOException, ArchiveException {
        SeekableByteChannel channel = bytes.openChannel();
        try {
            // The null char array is the password argument, so the archive is opened without a
            // password.
            SevenZFile sevenZFile = new SevenZFile(channel, identifier.toString(), (char[]) null);
            return new SevenZArchiveReader(identifier, sevenZFile);
        } catch (IOException e) {
            // No reader owns the channel yet, so it is closed here.
            channel.close();
            if (isSevenZFileException(e)) {
                throw new ArchiveException(e.getMessage(), e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Checks the top stack frame, which is where the exception was constructed. The result is true
     * only when that frame is inside SevenZFile itself, not in a channel or helper it called.
     */
    private static boolean isSevenZFileException(Throwable failure) {
        StackTraceElement[] stackTrace = failure.getStackTrace();
        return (stackTrace.length > 0) && stackTrace[0].getClassName().equals(SevenZFile.class.getName());
    }

    @Override
    public SevenZArchiveEntry getNextEntry() throws IOException {
        // The returned entry, even a null one, becomes the only entry that getInputStream will
        // serve.
        SevenZArchiveEntry nextEntry = this.sevenZFile.getNextEntry();
        currentEntry.set(nextEntry);
        return nextEntry;
    }

    @Override
    public ArchiveEntryFileAttributes getEntryFileAttributes(SevenZArchiveEntry entry) {
        // 7z entries get no file key.
        return new SevenZArchiveFileAttributes(this.archiveIdentifier, entry, null);
    }

    @Override
    public InputStream getInputStream(SevenZArchiveEntry entry) throws IOException {
        // Compared by identity, not equals, so an entry from an earlier call is refused with
        // IllegalStateException once the file has moved past it.
        Preconditions.checkState(Equivalence.identity().equivalent(entry, currentEntry.get()), "stream advanced past entry: %s", entry.getName());
        // Each call creates a new wrapper over the same file, so the stream must be consumed
        // before the next getNextEntry.
        return new SevenZArchiveEntryInputStream(this.sevenZFile);
    }

    @Override
    public void close() throws IOException {
        // Releases the shared SevenZFile that every entry stream reads from.
        this.sevenZFile.close();
    }
}
