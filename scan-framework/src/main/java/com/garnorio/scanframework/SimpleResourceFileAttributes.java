/*
 * Fixes a resource's identifier, archive flag and content type when it is built. Every other basic
 * attribute delegates to a wrapped BasicFileAttributes, so only the first three are frozen by this
 * class.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

/**
 * A snapshot of a resource's attributes: its identifier, archive flag and content type, with the
 * basic attributes passed through.
 */
final class SimpleResourceFileAttributes implements ResourceFileAttributes {

	private final URI identifier;
	private final HID hierarchicalIdentifier;
	private final boolean archive;
	private final MediaType contentType;
	private final BasicFileAttributes basic;

	SimpleResourceFileAttributes(URI identifier, boolean archive, MediaType contentType, BasicFileAttributes basic) {
		this.identifier = Preconditions.checkNotNull(identifier);
		// The HID is parsed once here. A non-absolute identifier therefore fails construction with
		// IllegalArgumentException instead of failing on a later call.
		this.hierarchicalIdentifier = HID.from(identifier);
		this.archive = archive;
		this.contentType = Preconditions.checkNotNull(contentType);
		// Only the reference is kept. Times, type flags, size and file key are read from this
		// object on each call, so they are exactly as stable as that object.
		this.basic = Preconditions.checkNotNull(basic);
	}

	@Override
	public URI identifier() {
		return identifier;
	}

	@Override
	public HID hierarchicalIdentifier() {
		return hierarchicalIdentifier;
	}

	@Override
	public boolean isArchive() {
		return archive;
	}

	@Override
	public MediaType contentType() {
		return contentType;
	}

	@Override
	public FileTime lastModifiedTime() {
		return basic.lastModifiedTime();
	}

	@Override
	public FileTime lastAccessTime() {
		return basic.lastAccessTime();
	}

	@Override
	public FileTime creationTime() {
		return basic.creationTime();
	}

	@Override
	public boolean isRegularFile() {
		return basic.isRegularFile();
	}

	@Override
	public boolean isDirectory() {
		return basic.isDirectory();
	}

	@Override
	public boolean isSymbolicLink() {
		return basic.isSymbolicLink();
	}

	@Override
	public boolean isOther() {
		return basic.isOther();
	}

	@Override
	public long size() {
		// Scanner compares this value against its maximum resource size before it reads a regular
		// file's content.
		return basic.size();
	}

	@Override
	public Object fileKey() {
		// This may be null, because BasicFileAttributes allows null when there is no file key.
		return basic.fileKey();
	}
}
