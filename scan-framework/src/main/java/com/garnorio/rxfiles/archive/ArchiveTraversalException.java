/*
 * Checked exception tying a traversal failure to its archive: the message embeds the identifier
 * and the underlying failure is kept as the cause.
 */
package com.garnorio.rxfiles.archive;

import static com.google.common.base.Preconditions.checkNotNull;

import java.net.URI;

public final class ArchiveTraversalException
		extends Exception {

	private final URI archiveIdentifier;

	ArchiveTraversalException(URI archiveIdentifier, Throwable cause) {
		super(String.format("Traversal failed for archive: %s", archiveIdentifier), cause);
		this.archiveIdentifier = checkNotNull(archiveIdentifier);
	}

	public URI getArchiveIdentifier() {
		return archiveIdentifier;
	}
}
