/*
 * Stands in for the attributes of a resource whose file no longer exists. Every answer is a fixed
 * constant except the identifier and the HID parsed from it.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.attribute.FileTime;

/**
 * Attributes of a resource whose file has gone: only the identifier is known; it is neither file
 * nor directory, is empty and has epoch times.
 */
final class NoSuchFileResourceFileAttributes implements ResourceFileAttributes {

	/**
	 * Zero milliseconds is the Unix epoch, returned for all three times.
	 */
	private static final FileTime EPOCH = FileTime.fromMillis(0);

	private final URI identifier;

	NoSuchFileResourceFileAttributes(URI identifier) {
		this.identifier = Preconditions.checkNotNull(identifier);
	}

	@Override
	public URI identifier() {
		return identifier;
	}

	@Override
	public HID hierarchicalIdentifier() {
		// Parsed again on each call. HID.from throws IllegalArgumentException for a relative
		// identifier, and this check happens here rather than in the constructor.
		return HID.from(identifier);
	}

	@Override
	public boolean isArchive() {
		return false;
	}

	@Override
	public MediaType contentType() {
		return MediaType.OCTET_STREAM;
	}

	@Override
	public FileTime lastModifiedTime() {
		return EPOCH;
	}

	@Override
	public FileTime lastAccessTime() {
		return EPOCH;
	}

	@Override
	public FileTime creationTime() {
		return EPOCH;
	}

	@Override
	public boolean isRegularFile() {
		// Because this is false, Scanner neither reads content nor looks for archive entries for
		// such a resource.
		return false;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public boolean isSymbolicLink() {
		return false;
	}

	@Override
	public boolean isOther() {
		return false;
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public Object fileKey() {
		// BasicFileAttributes allows null when no file key is available.
		return null;
	}
}
