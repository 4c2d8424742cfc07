/*
 * Presents a dump-format entry as PosixFileAttributes labelled "dump", answering type questions
 * from the entry's node type and taking times, ids and mode from its fields via the base class
 * converters.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.dump.DumpArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Adds access and creation times, plus owner and group, from the dump entry.
 */
public class DumpArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {
    DumpArchiveFileAttributes(URI archiveIdentifier, DumpArchiveEntry entry, @Nullable Object fileKey) {
        super("dump", archiveIdentifier, entry, fileKey);
    }

    @Override
    protected DumpArchiveEntry entry() {
        return (DumpArchiveEntry) super.entry();
    }

    /**
     * lastModifiedTime is not overridden, so only access and creation times come from this class.
     */
    @Override
    public FileTime lastAccessTime() {
        return toFileTime(entry().getAccessTime());
    }

    @Override
    public FileTime creationTime() {
        return toFileTime(entry().getCreationTime());
    }

    @Override
    public boolean isRegularFile() {
        // Only TYPE.FILE counts. Directories, links and other node types report false.
        return entry().getType() == DumpArchiveEntry.TYPE.FILE;
    }

    /**
     * Only TYPE.LINK counts as a symbolic link, and every other node type reports false.
     */
    @Override
    public boolean isSymbolicLink() {
        return entry().getType() == DumpArchiveEntry.TYPE.LINK;
    }

    /**
     * Owner and group are the entry's numeric user and group ids.
     */
    @Override
    public UserPrincipal owner() {
        return toUserPrincipal(entry().getUserId());
    }

    @Override
    public GroupPrincipal group() {
        return toGroupPrincipal(entry().getGroupId());
    }

    /**
     * The mode goes to toPermissionSet unmasked, unlike the cpio attributes, which first keep only
     * the low 0777 bits.
     */
    @Override
    public Set<PosixFilePermission> permissions() {
        return toPermissionSet(entry().getMode());
    }
}
