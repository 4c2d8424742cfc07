/*
 * Accepts any ArchiveEntry rather than a format-specific type, so entry() is not narrowed and
 * every attribute comes from the base class.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveEntry;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * Only generic entry attributes are available, labelled "rpm".
 */
public class RpmArchiveFileAttributes extends AbstractArchiveEntryFileAttributes {
    RpmArchiveFileAttributes(URI archiveIdentifier, ArchiveEntry entry, @Nullable Object fileKey) {
        super("rpm", archiveIdentifier, entry, fileKey);
    }
}
