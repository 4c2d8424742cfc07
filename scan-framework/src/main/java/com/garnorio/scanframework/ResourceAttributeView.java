/*
 * Holds the metadata of one resource: a fixed identifier, lazily supplied basic file attributes,
 * and an archive flag and content type that start as false and application/octet-stream and can be
 * changed from any thread. Each readAttributes call builds a new snapshot from the flag and
 * content type current at that moment. A missing file yields NoSuchFileResourceFileAttributes
 * rather than an exception.
 */
package com.garnorio.scanframework;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.net.MediaType;

import java.net.URI;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.AttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ResourceAttributeView implements AttributeView {

	private final URI identifier;
	private final Supplier<BasicFileAttributes> basicFileAttributes;
	private final AtomicBoolean archive = new AtomicBoolean();
	private final AtomicReference<MediaType> contentType = new AtomicReference<>(MediaType.OCTET_STREAM);

	protected ResourceAttributeView(URI identifier, Supplier<BasicFileAttributes> basicFileAttributes) {

		this.identifier = Preconditions.checkNotNull(identifier);
		this.basicFileAttributes = Preconditions.checkNotNull(basicFileAttributes);
	}

	@Override
	public final String name() {
		return "resource";
	}

	/**
	 * Only failures raised by the supplier during this call are caught here.
	 */
	public ResourceFileAttributes readAttributes() {
		try {
			return new SimpleResourceFileAttributes(identifier, archive.get(), contentType.get(),
					basicFileAttributes.get());
		} catch (RuntimeException e) {
			/*
			 * It is important that the supplier not be consumed outside this
			 * try-catch block.
			 */
			if (Throwables.getRootCause(e) instanceof NoSuchFileException) {
				return new NoSuchFileResourceFileAttributes(identifier);
			}

			// Any other runtime failure is rethrown unchanged.
			throw e;
		}
	}

	public final void setArchive(boolean archive) {

		this.archive.set(archive);
	}

	public final void setContentType(MediaType contentType) {

		this.contentType.set(Preconditions.checkNotNull(contentType));
	}

}
