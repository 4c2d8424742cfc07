package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;

import java.net.URI;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.Nullable;

public class ArArchiveFileAttributes
		extends AbstractArchiveEntryFileAttributes
		implements PosixFileAttributes {

	ArArchiveFileAttributes(URI archiveIdentifier, ArArchiveEntry entry, @Nullable Object fileKey) {
		super("ar", archiveIdentifier, entry, fileKey);
	}

	@Override
	protected ArArchiveEntry entry() {
		return (ArArchiveEntry) super.entry();
	}

	/**
	 * Overridden based on empty name convention for ar metadata-related archive entries.
	 * 
	 * @see {@link AbstractArchiveEntryFileAttributes#isDirectory()}.
	 */
	@Override
	public boolean isDirectory() {
		// Only an empty name counts here, and the entry's own isDirectory flag is ignored. The
		// inherited isRegularFile follows this.
		return entry().getName().isEmpty();
	}

	@Override
	public UserPrincipal owner() {
		return toUserPrincipal(entry().getUserId());
	}

	@Override
	public GroupPrincipal group() {
		return toGroupPrincipal(entry().getGroupId());
	}

	@Override
	public Set<PosixFilePermission> permissions() {
		// Only the nine permission bits of the ar mode are kept.
		return toPermissionSet(entry().getMode());
	}
}
