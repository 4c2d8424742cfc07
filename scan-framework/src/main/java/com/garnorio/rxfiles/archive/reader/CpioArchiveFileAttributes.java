/*
 * Presents a cpio entry as PosixFileAttributes under the "cpio" label, reading type, numeric owner
 * and group ids, and mode bits straight from the entry and converting them through the base class
 * helpers.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * File type comes from the cpio entry itself, not from the base class.
 */
public class CpioArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {
    CpioArchiveFileAttributes(URI archiveIdentifier, CpioArchiveEntry entry, @Nullable Object fileKey) {
        super("cpio", archiveIdentifier, entry, fileKey);
    }

    @Override
    protected CpioArchiveEntry entry() {
        return (CpioArchiveEntry) super.entry();
    }

    @Override
    public boolean isRegularFile() {
        return entry().isRegularFile();
    }

    @Override
    public boolean isSymbolicLink() {
        return entry().isSymbolicLink();
    }

    @Override
    public UserPrincipal owner() {
        // Owner and group come from the entry's numeric UID and GID.
        return toUserPrincipal(entry().getUID());
    }

    @Override
    public GroupPrincipal group() {
        return toGroupPrincipal(entry().getGID());
    }

    /**
     * Masking with 0777 keeps only the nine rwx bits, so a mode of 0100644 (regular file,
     * rw-r--r--) becomes 0644 and the type and setuid, setgid and sticky bits are dropped.
     */
    @Override
    public Set<PosixFilePermission> permissions() {
        // Avoid long-to-int conversion warning
        return toPermissionSet((int) entry().getMode() & 0777);
    }
}
