/*
 * Shared base for attribute views built from Commons Compress archive entries. Name, size,
 * directory flag and modification time are read live from the wrapped entry, while access and
 * creation times are fixed at the epoch. Format subclasses narrow entry() to their own entry type
 * and use the protected static helpers to turn raw uid/gid numbers, dates and mode bits into NIO
 * principal, time and permission types.
 */
package com.garnorio.rxfiles.archive.reader;

import static com.google.common.base.Preconditions.checkNotNull;

import org.apache.commons.compress.archivers.ArchiveEntry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.UnsignedInteger;

import java.net.URI;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

abstract class AbstractArchiveEntryFileAttributes
		implements ArchiveEntryFileAttributes {

	public static class ArchiveUserPrincipal
			extends PosixPrincipal
			implements UserPrincipal {

		private ArchiveUserPrincipal(int uid, @Nullable String name) {
			super(uid, name);
		}

		@Override
		public String toString() {
			return "uid=" + super.toString();
		}
	}

	public static class ArchiveGroupPrincipal
			extends PosixPrincipal
			implements GroupPrincipal {

		protected ArchiveGroupPrincipal(int gid, @Nullable String name) {
			super(gid, name);
		}

		@Override
		public String toString() {
			return "gid=" + super.toString();
		}
	}

	/**
	 * Permissions in reverse enum order, so list index equals mode bit: index 0 is OTHERS_EXECUTE
	 * (octal 0001) and index 8 is OWNER_READ (octal 0400).
	 */
	private static final List<PosixFilePermission> PERMISSIONS = ImmutableList.copyOf(
			Lists.reverse(Arrays.asList(PosixFilePermission.values())));

	private final String archiverName;
	private final URI archiveIdentifier;
	private final ArchiveEntry entry;
	@Nullable
	private final Object fileKey;

	protected static UserPrincipal toUserPrincipal(long uid) {
		return toUserPrincipal(uid, null);
	}

	protected static UserPrincipal toUserPrincipal(long uid, @Nullable String name) {
		// UnsignedInteger.valueOf rejects values outside 0 to 2^32-1 with
		// IllegalArgumentException; intValue keeps the bits, so uid 4294967295 becomes -1.
		return new ArchiveUserPrincipal(UnsignedInteger.valueOf(uid).intValue(), name);
	}

	protected static GroupPrincipal toGroupPrincipal(long gid) {
		return toGroupPrincipal(gid, null);
	}

	protected static GroupPrincipal toGroupPrincipal(long gid, @Nullable String name) {
		return new ArchiveGroupPrincipal(UnsignedInteger.valueOf(gid).intValue(), name);
	}

	protected static FileTime toFileTime(@Nullable Date date) {
		// Null dates and non-positive millisecond values both map to the epoch, so callers never
		// receive null or a pre-1970 time.
		if (date != null && date.getTime() > 0) {
			return FileTime.fromMillis(date.getTime());
		}
		return FileTime.fromMillis(0);
	}

	/**
	 * Converts the permission bits of a POSIX file mode into a set of {@link PosixFilePermission}.
	 * 
	 * @param mode
	 *            the file mode
	 * @return the permissions set in the mode
	 */
	protected static Set<PosixFilePermission> toPermissionSet(int mode) {
		EnumSet<PosixFilePermission> result = EnumSet.noneOf(PosixFilePermission.class);
		// Only the nine permission bits are tested and higher file-type bits are ignored; mode
		// 0100755 sets bits 0, 2, 3, 5, 6, 7 and 8, giving owner rwx plus read and execute for
		// group and others.
		for (int i = 0; i < PERMISSIONS.size(); i++) {
			if ((mode & (1 << i)) != 0) {
				result.add(PERMISSIONS.get(i));
			}
		}
		return result;
	}

	AbstractArchiveEntryFileAttributes(String archiverName, URI archiveIdentifier, ArchiveEntry entry,
			@Nullable Object fileKey) {
		this.archiverName = checkNotNull(archiverName);
		this.archiveIdentifier = checkNotNull(archiveIdentifier);
		this.entry = checkNotNull(entry);
		this.fileKey = fileKey;
	}

	/**
	 * Subclasses override this with a narrowing cast so their accessors can use format-specific
	 * getters.
	 */
	protected ArchiveEntry entry() {
		return entry;
	}

	@Override
	@Nullable
	public final Object fileKey() {
		return fileKey;
	}

	@Override
	public final String archiverName() {
		return archiverName;
	}

	@Override
	public final URI archiveIdentifier() {
		return archiveIdentifier;
	}

	@Override
	public String name() {
		return entry().getName();
	}

	@Override
	public long size() {
		return entry().getSize();
	}

	@Override
	public boolean isDirectory() {
		return entry().isDirectory();
	}

	@Override
	public FileTime lastModifiedTime() {
		return toFileTime(entry().getLastModifiedDate());
	}

	@Override
	public FileTime lastAccessTime() {
		return FileTime.fromMillis(0);
	}

	@Override
	public FileTime creationTime() {
		return FileTime.fromMillis(0);
	}

	@Override
	public boolean isRegularFile() {
		// Anything not a directory counts as a regular file, so the directory rule a subclass
		// picks also decides this value.
		return !isDirectory();
	}

	/**
	 * Yeah, let everyone know that we don't know if it's a symlink or not. Might just be that it is.
	 * 
	 * @return
	 * 		{@code false}
	 */
	@Override
	public boolean isSymbolicLink() {
		return false;
	}

	@Override
	public boolean isOther() {
		// With the base isRegularFile and isSymbolicLink this is always false, since a non-regular
		// entry is then a directory; only subclasses overriding those methods can make it true.
		return !isRegularFile() && !isDirectory() && !isSymbolicLink();
	}
}
