/*
 * Exposes a ZIP entry's metadata as POSIX file attributes. It builds on
 * AbstractArchiveEntryFileAttributes, which it gives the "zip" kind and the ZipArchiveEntry, and
 * reads owner, group, permissions and symlink status from that entry's Unix mode and extra fields.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.zip.AsiExtraField;
import org.apache.commons.compress.archivers.zip.X7875_NewUnix;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipExtraField;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * File attributes implementation for ZIP entries.
 */
public class ZipArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements PosixFileAttributes {

    ZipArchiveFileAttributes(URI archiveIdentifier, ZipArchiveEntry entry,
            @Nullable Object fileKey) {
        super("zip", archiveIdentifier, entry, fileKey);
    }

    @Override
    protected ZipArchiveEntry entry() {
        return (ZipArchiveEntry) super.entry();
    }

    @Override
    public boolean isSymbolicLink() {
        // The entry counts as a symlink only when its Unix mode is not 65535 and the library also
        // reports it as a Unix symlink.
        return entry().getUnixMode() != 65535 && entry().isUnixSymlink();
    }

    @Override
    public UserPrincipal owner() {
        // Extra fields are checked in the entry's own order, and the first X7875_NewUnix or
        // AsiExtraField found supplies the UID. Any other field types are passed over. With
        // neither present, the owner falls back to PosixPrincipal.OMITTED.
        for (ZipExtraField zipExtraField: entry().getExtraFields()) {
            if (zipExtraField instanceof X7875_NewUnix) {
                return toUserPrincipal(((X7875_NewUnix) zipExtraField).getUID());
            } else if (zipExtraField instanceof AsiExtraField) {
                return toUserPrincipal(((AsiExtraField) zipExtraField).getUserId());
            }
        }
        return toUserPrincipal(PosixPrincipal.OMITTED);
    }

    @Override
    public GroupPrincipal group() {
        // Same search as owner(): the first X7875_NewUnix or AsiExtraField supplies the GID,
        // otherwise PosixPrincipal.OMITTED.
        for (ZipExtraField zipExtraField: entry().getExtraFields()) {
            if (zipExtraField instanceof X7875_NewUnix) {
                return toGroupPrincipal(((X7875_NewUnix) zipExtraField).getGID());
            } else if (zipExtraField instanceof AsiExtraField) {
                return toGroupPrincipal(((AsiExtraField) zipExtraField).getGroupId());
            }
        }
        return toGroupPrincipal(PosixPrincipal.OMITTED);
    }

    @Override
    public Set<PosixFilePermission> permissions() {
        return toPermissionSet(entry().getUnixMode());
    }

}
