package com.garnorio.scanframework;

import com.garnorio.rxfiles.archive.Archive;
import com.garnorio.rxfiles.archive.reader.ArchiveEntryFileAttributes;
import com.garnorio.scanframework.io.FileBackedOutputStream;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * A resource read from an archive entry while the entry was current. Its content is kept, in
 * memory up to a threshold and in a temporary file beyond it, until {@link #release()}.
 */
public final class ScanResource extends Resource {

	/**
	 * The archive-specific attributes of the entry an asset was read from, such as tar owners and
	 * permissions; unset for anything that is no archive entry.
	 */
	public static final Asset.Key<ArchiveEntryFileAttributes> ARCHIVE_ENTRY =
			new Asset.Key<ArchiveEntryFileAttributes>("ScanResource.ARCHIVE_ENTRY") {
			};

	static final class ScanResourceAssetAttributeHandler extends AssetAttributeHandler<ArchiveEntryFileAttributes> {

		ScanResourceAssetAttributeHandler() {
			super(ARCHIVE_ENTRY);
		}

		@Override
		protected ArchiveEntryFileAttributes apply(Resource resource) {
			return resource instanceof ScanResource ? ((ScanResource) resource).attributes : null;
		}
	}

	private final ArchiveEntryFileAttributes attributes;
	private final FileBackedOutputStream content;

	private ScanResource(URI identifier, ArchiveEntryFileAttributes attributes, FileBackedOutputStream content) {
		super(new ResourceAttributeView(identifier, Suppliers.<BasicFileAttributes>ofInstance(attributes)));
		this.attributes = Preconditions.checkNotNull(attributes);
		this.content = Preconditions.checkNotNull(content);
	}

	/**
	 * Copies the content of a regular file entry; the identifier is
	 * {@code ARCHIVER:ARCHIVE#/ENTRY-NAME}.
	 *
	 * @param threshold
	 *            the number of bytes kept in memory before the content moves to a temporary file
	 */
	static ScanResource create(Archive.Entry entry, int threshold) throws IOException {
		ArchiveEntryFileAttributes attributes = entry.readAttributes(ArchiveEntryFileAttributes.class);
		FileBackedOutputStream content = new FileBackedOutputStream(threshold, false);
		try {
			if (attributes.isRegularFile()) {
				try (InputStream in = entry.getInputStream()) {
					ByteStreams.copy(in, content);
				}
			}
			content.close();
			return new ScanResource(identifier(attributes), attributes, content);
		} catch (IOException | RuntimeException e) {
			content.reset();
			throw e;
		}
	}

	/**
	 * A URI scheme must start with a letter, so a format such as "7z" becomes "x-7z".
	 */
	private static URI identifier(ArchiveEntryFileAttributes attributes) throws IOException {
		String archiver = attributes.archiverName();
		String scheme = CharMatcher.javaLetter().matches(archiver.charAt(0)) ? archiver : "x-" + archiver;
		try {
			return new URI(scheme, attributes.archiveIdentifier().toString(), "/" + attributes.name());
		} catch (URISyntaxException e) {
			throw new IOException("bad entry name: " + attributes.name(), e);
		}
	}

	@Override
	public ByteSource content() {
		return content.asByteSource();
	}

	@Override
	protected <A extends BasicFileAttributes> A readAttributes(Class<A> type) {
		return type.isInstance(attributes) ? type.cast(attributes) : null;
	}

	/**
	 * Drops the kept content, deleting its temporary file if there is one.
	 */
	void release() {
		try {
			content.reset();
		} catch (IOException ignored) {
			// the file is also deleted on exit
		}
	}
}
