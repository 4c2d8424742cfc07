/*
 * Adapts a Commons Compress ArchiveInputStream, or an RpmArchiveInputStream for "rpm", to the
 * ArchiveReader contract. getNextEntry advances the single shared stream and records the entry in
 * a stamped reference; getEntryFileAttributes and getInputStream accept only that current entry
 * and use its stamp as the file key. Entry streams wrap the same shared stream and leave it open
 * on close, so callers must fetch an entry, read it, then advance, which is the order
 * Archive.expand follows.
 */
package com.garnorio.rxfiles.archive.reader;

import static com.google.common.base.Equivalence.identity;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.dump.DumpArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import com.garnorio.rxfiles.archivers.rpm.RpmArchiveInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.atomic.AtomicStampedReference;

import javax.annotation.Nullable;

/**
 * Implements {@link ArchiveReader} using {@link ArchiveInputStream} provided by Apache Commons Compress project.
 * 
 */
public class ArchiveInputStreamReader
		implements ArchiveReader<ArchiveEntry> {

	/**
	 * Used for archiver types without a dedicated attributes class; it keeps all base-class
	 * behaviour and reports the archiver name given to create.
	 */
	private static final class GenericArchiveEntryFileAttributes
			extends AbstractArchiveEntryFileAttributes {
		public GenericArchiveEntryFileAttributes(String archiverName, URI archiveIdentifier, ArchiveEntry entry,
				Object fileKey) {
			super(archiverName, archiveIdentifier, entry, fileKey);
		}
	}

	/**
	 * Reads from the shared stream wherever it currently stands, so it is only meaningful until
	 * the reader advances to the next entry.
	 */
	private static final class ArchiveEntryInputStream
			extends FilterInputStream {

		private final URI archiveIdentifier;
		private final ArchiveEntry entry;

		private ArchiveEntryInputStream(ArchiveInputStream in, URI archiveIdentifier, ArchiveEntry entry) {
			super(checkNotNull(in));
			this.archiveIdentifier = checkNotNull(archiveIdentifier);
			this.entry = checkNotNull(entry);
		}

		public boolean isOpen() {
			return in != null;
		}

		private InputStream ensureOpen() throws IOException {
			if (!isOpen()) {
				throw new IOException("Stream closed");
			}
			return in;
		}

		private InputStream failStream(IOException e) {
			return new EntryFailureException(archiveIdentifier, entry.getName(), e).failStream();
		}

		/**
		 * Closing only drops the reference to the shared stream, which stays open for later
		 * entries; afterwards isOpen is false and ensureOpen throws.
		 */
		@Override
		public void close() throws IOException {
			in = null;
		}

		@Override
		public int read() throws IOException {
			// Any IOException, including the "Stream closed" one from ensureOpen, is handed to the
			// stream from EntryFailureException.failStream, and the same call on that stream
			// decides the result; the other read, skip and available methods follow this pattern.
			try {
				return ensureOpen().read();
			} catch (IOException e) {
				return failStream(e).read();
			}
		}

		@Override
		public int read(byte[] b) throws IOException {
			try {
				return ensureOpen().read(b, 0, b.length);
			} catch (IOException e) {
				return failStream(e).read(b);
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			try {
				return ensureOpen().read(b, off, len);
			} catch (IOException e) {
				return failStream(e).read(b, off, len);
			}
		}

		@Override
		public long skip(long n) throws IOException {
			try {
				return ensureOpen().skip(n);
			} catch (IOException e) {
				return failStream(e).skip(n);
			}
		}

		@Override
		public int available() throws IOException {
			try {
				return ensureOpen().available();
			} catch (IOException e) {
				return failStream(e).available();
			}
		}

		@Override
		public void mark(int readlimit) {
			// After close, mark and reset quietly do nothing and markSupported reports false
			// instead of reaching the shared stream.
			if (isOpen()) {
				super.mark(readlimit);
			}
		}

		@Override
		public void reset() throws IOException {
			if (isOpen()) {
				super.reset();
			}
		}

		@Override
		public boolean markSupported() {
			return isOpen() && super.markSupported();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{" + ((in != null) ? in.getClass().getName() : "CLOSED") + "}";
		}

	}

	private final URI archiveIdentifier;
	private final String archiverName;
	private final ArchiveInputStream archiveInputStream;

	/**
	 * Holds the entry last returned by getNextEntry; the stamp starts at -1 and rises by one per
	 * advance, so the first entry gets 0, the second 1, and the end-of-archive null also takes a
	 * stamp.
	 */
	private final AtomicStampedReference<ArchiveEntry> currentEntry =
			new AtomicStampedReference<ArchiveEntry>(null, -1);

	private ArchiveInputStreamReader(URI archiveIdentifier, String archiverName,
			ArchiveInputStream archiveInputStream) {
		this.archiveIdentifier = checkNotNull(archiveIdentifier);
		this.archiverName = checkNotNull(archiverName);
		this.archiveInputStream = checkNotNull(archiveInputStream);
	}

	/**
	 * Creates a reader for the named archiver over the supplied stream.
	 * 
	 * @param encoding
	 *            the known/expected encoding of archive metadata
	 */
	public static ArchiveInputStreamReader create(String archiverName, URI archiveIdentifier, InputStream in,
			@Nullable String encoding) throws IOException, ArchiveException {
		ArchiveInputStream archiveInputStream;
		if (archiverName.equalsIgnoreCase("rpm")) {
			// Special handling for Red Hat Package Manager (RPM) format native to RHEL-based systems
			archiveInputStream = new RpmArchiveInputStream(in, encoding);
		} else {
			// The encoding, possibly null, is passed unchanged to the factory; an archiver name
			// the factory does not recognise makes createArchiveInputStream throw
			// ArchiveException.
			archiveInputStream = new ArchiveStreamFactory(encoding).createArchiveInputStream(archiverName, in);
		}

		// Fall back to ISO-8859-1 when entry names do not decode cleanly
		ArchiveEncoding.lenientEntryNameDecoding(archiveInputStream);

		return new ArchiveInputStreamReader(archiveIdentifier, archiverName, archiveInputStream);
	}

	@Override
	public ArchiveEntry getNextEntry() throws IOException {
		// This might return null if no more ArchiveEntry is available
		ArchiveEntry nextEntry = archiveInputStream.getNextEntry();

		// Advance the tracker...
		int[] stampHolder = new int[1];
		// Reading reference and stamp together lets compareAndSet detect a change to either; the
		// swap happens even when nextEntry is null, so requests for the last entry are refused
		// once the archive is exhausted.
		for (ArchiveEntry lastEntry = currentEntry.get(stampHolder);;
		     lastEntry = currentEntry.get(stampHolder)) {
			// Swap in the next entry and bump the stamp, retrying if the state changed concurrently
			if (currentEntry.compareAndSet(lastEntry, nextEntry, stampHolder[0], stampHolder[0] + 1)) {
				break;
			}
		}

		return nextEntry;
	}

	private Object checkCurrentEntry(ArchiveEntry entry) {
		int[] stampHolder = new int[1];
		// Identity, not equals, is compared, so an equal-looking entry object from elsewhere is
		// refused with IllegalStateException. The returned stamp is boxed as an Integer and
		// becomes the file key, e.g. 2 for the third entry.
		checkState(identity().equivalent(entry, currentEntry.get(stampHolder)),
				"stream advanced past entry: %s", entry.getName());
		return stampHolder[0];
	}

	@Override
	public ArchiveEntryFileAttributes getEntryFileAttributes(ArchiveEntry entry) {
		Object fileKey = checkCurrentEntry(entry);

		// Handle specific types, add as needed from org.apache.commons.compress.archivers
		if (archiveInputStream instanceof RpmArchiveInputStream) {
			return new RpmArchiveFileAttributes(
					archiveIdentifier, entry, fileKey);
		} else if (entry instanceof ArArchiveEntry) {
			// org.apache.commons.compress.archivers.ar.*
			return new ArArchiveFileAttributes(
					archiveIdentifier, (ArArchiveEntry) entry, fileKey);
		} else if (entry instanceof ArjArchiveEntry) {
			// org.apache.commons.compress.archivers.arj.*
			return new ArjArchiveFileAttributes(
					archiveIdentifier, (ArjArchiveEntry) entry, fileKey);
		} else if (entry instanceof TarArchiveEntry) {
			// org.apache.commons.compress.archivers.tar.*
			return new TarArchiveFileAttributes(
					archiveIdentifier, (TarArchiveEntry) entry, fileKey);
		} else if (entry instanceof CpioArchiveEntry) {
			// org.apache.commons.compress.archivers.cpio.*
			return new CpioArchiveFileAttributes(
					archiveIdentifier, (CpioArchiveEntry) entry, fileKey);
		} else if (entry instanceof DumpArchiveEntry) {
			// org.apache.commons.compress.archivers.dump.*
			return new DumpArchiveFileAttributes(
					archiveIdentifier, (DumpArchiveEntry) entry, fileKey);
		}
		return new GenericArchiveEntryFileAttributes(
				archiverName, archiveIdentifier, entry, fileKey);
	}

	@Override
	public InputStream getInputStream(ArchiveEntry entry) throws IOException {
		checkCurrentEntry(entry);
		// Each call creates a new wrapper over the same shared stream, so two streams obtained for
		// one entry share one read position.
		return new ArchiveEntryInputStream(archiveInputStream, archiveIdentifier, entry);
	}

	@Override
	public void close() throws IOException {
		// Release reference...
		currentEntry.set(null, -1);
		// The tracker is reset first, so after close every attributes or stream request fails the
		// current-entry check.
		archiveInputStream.close();
	}
}
