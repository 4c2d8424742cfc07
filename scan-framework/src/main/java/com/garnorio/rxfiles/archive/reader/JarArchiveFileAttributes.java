/*
 * Attributes for a JAR entry that add nothing to the base class except the "jar" type name and a
 * typed entry accessor.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.jar.JarArchiveEntry;

import java.net.URI;

import javax.annotation.Nullable;

public class JarArchiveFileAttributes extends AbstractArchiveEntryFileAttributes {
    JarArchiveFileAttributes(URI archiveIdentifier, JarArchiveEntry entry, @Nullable Object fileKey) {
        super("jar", archiveIdentifier, entry, fileKey);
    }

    @Override
    protected JarArchiveEntry entry() {
        return (JarArchiveEntry) super.entry();
    }
}
