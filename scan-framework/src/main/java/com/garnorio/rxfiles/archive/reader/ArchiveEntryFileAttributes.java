package com.garnorio.rxfiles.archive.reader;

import java.net.URI;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Extended file attributes for archive entries with the intent of capturing all available per-entry information of
 * queried {@link ArchiveInputStream} instances. For example, the {@link UserPrincipal} types only exist if they are
 * available according to the underlying archive type.
 * 
 * Users should NOT refer to this type. It exists for helping to abstract/facilitate behaviors needed in
 * {@link ArchiveReader} interface methods.
 * 
 */
public interface ArchiveEntryFileAttributes
		extends BasicFileAttributes {

	/**
	 * The {@link ArchiveStreamFactory#createArchiveInputStream} sensitive name of the archive type used to generate
	 * this instance of file attributes; e.g. "tar".
	 */
	String archiverName();

	/**
	 * The identifying {@link URI} of the originating archive source, for reference.
	 */
	URI archiveIdentifier();

	/**
	 * Returns the name of the entry.
	 */
	String name();

}
