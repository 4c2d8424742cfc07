/*
 * Records that one archive entry could not be read, and can stand in for that entry's contents.
 * failStream returns a stream whose reads throw an IOException caused by this exception, so
 * consumers see the failure at the point where they read the bytes.
 */
package com.garnorio.rxfiles.archive.reader;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.annotation.Nullable;

public final class EntryFailureException extends Exception {
    private final URI                                archiveIdentifier;
    private final @Nullable String                   entryName;

    /**
     * getMessage uses the text of the deepest cause in the chain. For example, a chain ending in
     * an exception saying "bad CRC" gives "entry cannot be read: bad CRC". getLocalizedMessage
     * returns a fixed phrase.
     */
    private static final class ContentsNotAvailableException extends IOException {
        @Override
        public ContentsNotAvailableException initCause(Throwable cause) {
            // The covariant return type lets the throw in FailedInputStream keep its specific
            // type.
            return (ContentsNotAvailableException) super.initCause(cause);
        }

        @Override
        public String getMessage() {
            return "entry cannot be read: " + Throwables.getRootCause(this).getMessage();
        }

        @Override
        public String getLocalizedMessage() {
            return "archive entry contents are not available";
        }
    }

    /**
     * This is an inner class, so each thrown exception can name the enclosing
     * EntryFailureException as its cause. InputStream's bulk reads of one or more bytes call
     * read(), so they fail the same way.
     */
    private final class FailedInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            throw new ContentsNotAvailableException().initCause(EntryFailureException.this);
        }
    }

    EntryFailureException(URI archiveIdentifier, String entryName, Throwable cause) {
        super(String.format("entry '%s' cannot be read from archive: %s", entryName, archiveIdentifier), cause);
        this.archiveIdentifier = Preconditions.checkNotNull(archiveIdentifier);
        this.entryName = entryName;
    }

    InputStream failStream() {
        return new FailedInputStream();
    }

    public URI getArchiveIdentifier() {
        return this.archiveIdentifier;
    }

    public @Nullable String getEntryName() {
        return this.entryName;
    }
}
