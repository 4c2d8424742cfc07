package com.garnorio.rxfiles.archive.reader;

import org.apache.commons.compress.archivers.ArchiveEntry;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Delegate responsible for traversing/parsing actual archive entries.
 * 
 */
public interface ArchiveReader<E extends ArchiveEntry>
		extends Closeable {

	/**
	 * Loads the next entry or null, similar to {@link ArchiveInputStream#getNextEntry()}.
	 */
	E getNextEntry()
			throws IOException;

	/**
	 * Returns the {@link ArchiveEntryFileAttributes} for supplied {@link ArchiveEntry} assuming the latter is also the
	 * return value from the latest call to {@link #getNextEntry()}, much like
	 * {@link java.nio.file.Files#readAttributes(java.nio.file.Path, Class, java.nio.file.LinkOption...)}. The returned
	 * instance may not even bear resemblance to the provided parameter.
	 */
	ArchiveEntryFileAttributes getEntryFileAttributes(E entry);

	/**
	 * Returns a stream for accessing the supplied entry assuming the latter is also the return value from the latest
	 * call to {@link #getNextEntry()}, much like
	 * {@link java.nio.file.Files#newInputStream(java.nio.file.Path, java.nio.file.OpenOption...)}.
	 */
	InputStream getInputStream(E entry)
			throws IOException;
}
