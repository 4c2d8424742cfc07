/*
 * Presents one tar entry as POSIX file attributes, reading file type, owner, group and mode from
 * the entry. The base class receives the "tar" type name, the archive identifier and the file key,
 * and its helpers turn the entry's numeric ids, names and mode into principals and a permission
 * set.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * File attributes implementation for Tar entries.
 */
public class TarArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {

    TarArchiveFileAttributes(URI archiveIdentifier, TarArchiveEntry entry,
            @Nullable Object fileKey) {
        super("tar", archiveIdentifier, entry, fileKey);
    }

    @Override
    protected TarArchiveEntry entry() {
        // The cast holds because the only constructor accepts nothing but a TarArchiveEntry.
        return (TarArchiveEntry) super.entry();
    }

    @Override
    public boolean isRegularFile() {
        return entry().isFile();
    }

    @Override
    public boolean isSymbolicLink() {
        return entry().isSymbolicLink();
    }

    @Override
    public UserPrincipal owner() {
        // Passes both the numeric id and the name, so an owner can be built even when one of them
        // is missing from the entry.
        return toUserPrincipal(entry().getLongUserId(), entry().getUserName());
    }

    @Override
    public GroupPrincipal group() {
        return toGroupPrincipal(entry().getLongGroupId(), entry().getGroupName());
    }

    @Override
    public Set<PosixFilePermission> permissions() {
        // The entry's mode bits become the permission set.
        return toPermissionSet(entry().getMode());
    }

    /**
     * Lets callers tell a global PAX header entry apart from an entry that describes a real file.
     */
    public boolean isGlobalPaxHeader() {
        return entry().isGlobalPaxHeader();
    }

}
