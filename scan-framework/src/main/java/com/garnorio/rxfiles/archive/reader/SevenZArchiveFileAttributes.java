/*
 * Presents a 7z entry as DosFileAttributes labelled "7z", where each date or flag first checks the
 * entry's matching presence flag and then converts the stored value or returns a fixed default.
 */
package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;

import javax.annotation.Nullable;

/**
 * Exposes 7z timestamps and the Windows attribute bits stored in the entry.
 */
public class SevenZArchiveFileAttributes extends AbstractArchiveEntryFileAttributes implements DosFileAttributes {
    /**
     * These are bit masks tested against the entry's Windows attributes.
     */
    private final static int FILE_ATTRIBUTE_READONLY = 0x0001;
    /**
     * Each mask is one bit, so a test holds when that bit is set whatever else is set; attributes
     * 0x0021 give read-only and archive true, and hidden and system false.
     */
    private final static int FILE_ATTRIBUTE_HIDDEN = 0x0002;
    private final static int FILE_ATTRIBUTE_SYSTEM = 0x0004;
    private final static int FILE_ATTRIBUTE_ARCHIVE = 0x0020;

    /**
     * Passes the label "7z" and the possibly null file key straight to the base class.
     */
    SevenZArchiveFileAttributes(URI archiveIdentifier, SevenZArchiveEntry entry, @Nullable Object fileKey) {
        super("7z", archiveIdentifier, entry, fileKey);
    }

    /**
     * Narrows the stored entry back to SevenZArchiveEntry, the only entry type the constructor
     * accepts.
     */
    @Override
    protected SevenZArchiveEntry entry() {
        return (SevenZArchiveEntry) super.entry();
    }

    @Override
    public FileTime lastModifiedTime() {
        // A missing date yields the epoch instead of null. The same applies to the other dates
        // below.
        if (entry().getHasLastModifiedDate()) {
            return toFileTime(this.entry().getLastModifiedDate());
        } else {
            return FileTime.fromMillis(0);
        }
    }

    @Override
    public FileTime lastAccessTime() {
        if (entry().getHasAccessDate()) {
            return toFileTime(this.entry().getAccessDate());
        } else {
            return FileTime.fromMillis(0);
        }
    }

    @Override
    public FileTime creationTime() {
        if (entry().getHasCreationDate()) {
            return toFileTime(this.entry().getCreationDate());
        } else {
            return FileTime.fromMillis(0);
        }
    }

    @Override
    public boolean isReadOnly() {
        // With no stored Windows attributes, this flag and the three below report false.
        if (entry().getHasWindowsAttributes()) {
            // For attributes 0x0003, 0x0003 & 0x0001 = 0x0001, which equals the mask, so read-only
            // is true.
            return ((this.entry().getWindowsAttributes() & FILE_ATTRIBUTE_READONLY) == FILE_ATTRIBUTE_READONLY);
        } else {
            return false;
        }
    }

    @Override
    public boolean isHidden() {
        if (entry().getHasWindowsAttributes()) {
            return ((this.entry().getWindowsAttributes() & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN);
        } else {
            return false;
        }
    }

    @Override
    public boolean isArchive() {
        if (entry().getHasWindowsAttributes()) {
            // For attributes 0x0010, 0x0010 & 0x0020 = 0, so isArchive is false.
            return ((this.entry().getWindowsAttributes() & FILE_ATTRIBUTE_ARCHIVE) == FILE_ATTRIBUTE_ARCHIVE);
        } else {
            return false;
        }
    }

    @Override
    public boolean isSystem() {
        if (entry().getHasWindowsAttributes()) {
            // System is bit 0x0004, so attributes 0x0006 give 0x0004 and report true, as hidden
            // does for its 0x0002 bit.
            return ((this.entry().getWindowsAttributes() & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM);
        } else {
            return false;
        }
    }
}
