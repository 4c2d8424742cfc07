/*
 * Exposes an ARJ archive entry as POSIX file attributes: owner and group are fixed to the omitted
 * principal, and permissions come from the entry's Unix mode bits.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

public class ArjArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {
    ArjArchiveFileAttributes(URI archiveIdentifier, ArjArchiveEntry entry, @Nullable Object fileKey) {
        super("arj", archiveIdentifier, entry, fileKey);
    }

    @Override
    protected ArjArchiveEntry entry() {
        return (ArjArchiveEntry) super.entry();
    }

    /**
     * Owner and group both use PosixPrincipal.OMITTED (id -1) instead of any value read from the
     * entry.
     */
    @Override
    public UserPrincipal owner() {
        return toUserPrincipal(PosixPrincipal.OMITTED);
    }

    @Override
    public GroupPrincipal group() {
        return toGroupPrincipal(PosixPrincipal.OMITTED);
    }

    /**
     * Converts getUnixMode with the base class's shared permission conversion.
     */
    @Override
    public Set<PosixFilePermission> permissions() {
        return toPermissionSet(entry().getUnixMode());
    }
}
