package com.garnorio.rxfiles.archive;

import static com.google.common.base.Preconditions.checkNotNull;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.compressors.CompressorException;
import com.garnorio.rxfiles.archive.reader.ArchiveEntryFileAttributes;
import com.garnorio.rxfiles.archive.reader.ArchiveReader;
import com.garnorio.rxfiles.archive.reader.ArchiveReaderFactory;
import com.garnorio.rxfiles.io.ResourceByteSource;
import com.garnorio.rxfiles.rx.RxUtils;
import com.google.common.io.ByteSource;
import com.google.common.io.Closeables;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.observables.SyncOnSubscribe;

/**
 * Provides means to traverse/read archive definitions returned as {@link Entry} streams.
 */
public class Archive
		implements Closeable {

	private final URI identifier;
	private final ArchiveReader<?> archiveReader;

	/**
	 * Observable of archives which can be expanded directly into their entries.
	 */
	public static class ArchiveObservable
			extends Observable<Archive> {

		private ArchiveObservable(Observable.OnSubscribe<Archive> f) {
			super(f);
		}

		/**
		 * Entries of every emitted archive are merged into one stream by flatMap.
		 */
		public Observable<Entry> entries() {
			return compose(Archive.expand());
		}
	}

	/**
	 * Exclusive subscription marker used in {@link SyncOnSubscribe#generateState()}.
	 */
	private final AtomicReference<Archive> self = new AtomicReference<>(this);

	/**
	 * Holds reference to last opened {@link Entry#getInputStream()} to ensure closure.
	 */
	private final AtomicReference<InputStream> lastInputStream = new AtomicReference<>();

	private Archive(URI identifier, ArchiveReader<?> archiveReader) {
		this.identifier = checkNotNull(identifier);
		this.archiveReader = checkNotNull(archiveReader);
	}

	@Override
	public void close() throws IOException {
		archiveReader.close();
	}

	public static ArchiveObservable from(URI identifier, ByteSource bytes) {
		return from(identifier, ResourceByteSource.create(bytes), StandardCharsets.UTF_8);
	}

	public static ArchiveObservable from(Path path) {
		return from(path.toUri(), ResourceByteSource.create(path), StandardCharsets.UTF_8);
	}

	private static ArchiveObservable from(final URI identifier, final ResourceByteSource bytes,
	                                      final Charset encoding) {
		final ArchiveReaderFactory archiveReaderFactory = new ArchiveReaderFactory(encoding);
		return new ArchiveObservable(new Observable.OnSubscribe<Archive>() {
			@Override
			public void call(final Subscriber<? super Archive> s) {
				try {
					// A new reader and Archive are built on every subscription, so each subscriber
					// reads the source from the start.
					ArchiveReader<?> archiveReader = archiveReaderFactory.createReader(identifier, bytes);
					final Archive archive = new Archive(identifier, archiveReader);
					// The reader is closed when the downstream errors or unsubscribes, or when
					// expand() has read its entries, so callers never close an Archive themselves.
					// Not on completion: the entries are read after this single item completes.
					// unsafeSubscribe hands s straight through.
					Observable.just(archive)
							.doOnError(Actions.<Throwable>toAction1(RxUtils.close(archive)))
							.doOnUnsubscribe(RxUtils.close(archive))
							.unsafeSubscribe(s);
				} catch (IOException | CompressorException | ArchiveException e) {
					// Opening failures are emitted as an error carrying the identifier, and no
					// Archive is emitted.
					s.onError(new ArchiveTraversalException(identifier, e));
				}
			}
		});
	}

	public static Observable.Transformer<Archive, Entry> expand() {
		return new Observable.Transformer<Archive, Archive.Entry>() {
			@Override
			public Observable<Entry> call(Observable<Archive> archives) {
				return archives.flatMap(new Func1<Archive, Observable<Entry>>() {
					@Override
					public Observable<Archive.Entry> call(final Archive archive) {
						// self starts out holding the archive. Taking it empties it, so only the
						// first subscription to this entry stream can read the archive.
						final AtomicReference<Archive> stateHolder = archive.self;
						return Observable.create(new SyncOnSubscribe<Archive, Entry>() {
							/**
							 * Requires non-null archive instance that can only be retrieved once.
							 */
							@Override
							protected Archive generateState() {
								// getAndSet is atomic, so even two concurrent subscribers cannot
								// both receive the archive. Every later one gets null.
								return stateHolder.getAndSet(null);
							}

							@Override
							protected Archive next(Archive archive, Observer<? super Entry> observer) {
								if (archive == null) {
									// Additional subscriptions are not supported, short-circuit
									observer.onError(new IllegalStateException("Only one subscriber allowed!"));
									// A null state ends this subscription after the error.
									return null;
								}

								try {
									// Make sure last InputStream is closed
									Closeables.close(archive.lastInputStream.getAndSet(null), false);

									// Read next entry from archive, push it to down-stream
									Entry nextEntry = readNextEntry(archive.archiveReader);
									if (nextEntry != null) {
										// Hold encapsulated InputStream to close it properly when advancing
										archive.lastInputStream.set(nextEntry.getInputStream());
										observer.onNext(nextEntry);
									} else {
										// A null entry means the archive has no more entries.
										observer.onCompleted();
									}
								} catch (IOException e) {
									// Close and read failures both end the traversal with the
									// archive identifier attached.
									observer.onError(new ArchiveTraversalException(archive.identifier, e));
								}

								// Forward the session state to be re-used in next call.
								return archive;
							}

							/**
							 * Closes the archive once its entries have ended or the subscription is
							 * given up; later subscriptions hold no archive.
							 */
							@Override
							protected void onUnsubscribe(Archive archive) {
								RxUtils.close(archive).call();
							}

							// Binding E lets the entry go back to the same reader with its type
							// checked.
							private <E extends ArchiveEntry> Entry readNextEntry(
									ArchiveReader<E> reader) throws IOException {
								E entry = reader.getNextEntry();
								return (entry != null)
										? new Entry(reader.getInputStream(entry), reader.getEntryFileAttributes(entry))
										: null;
							}
						}).serialize();
					}
				});
			}
		};
	}

	/**
	 * Represents traversal details for an archive entry.
	 */
	public final static class Entry {
		private final InputStream inputStream;
		private final ArchiveEntryFileAttributes attributes;

		private Entry(InputStream inputStream, ArchiveEntryFileAttributes attributes) {
			this.inputStream = checkNotNull(inputStream);
			this.attributes = checkNotNull(attributes);
		}

		/**
		 * Like {@link java.nio.file.Files#readAttributes} but works with limited number of underlying archive module.
		 * <p/>
		 * {@link BasicFileAttributes#lastAccessTime()}, {@link BasicFileAttributes#creationTime()},
		 * {@link BasicFileAttributes#isDirectory()}, {@link BasicFileAttributes#isRegularFile()},
		 * {@link BasicFileAttributes#isSymbolicLink()} and {@link BasicFileAttributes#isOther()} methods for some
		 * archive formats.
		 * 
		 * @param type
		 *            the {@code Class} object corresponding to the file attributes view
		 * @return the file attributes
		 */
		@Nullable
		public <A extends BasicFileAttributes> A readAttributes(Class<A> type) {
			// Returns null when the attributes are not of the requested type; for example, ar
			// entries satisfy PosixFileAttributes.
			return type.isInstance(attributes) ? type.cast(attributes) : null;
		}

		/**
		 * The stream responsible for decoding/decompressing the byte content of the entry being traversed.
		 * <p/>
		 * This stream must be closed before the next call in order to advance to the next entry. This happens in
		 * default implementation if {@link Observer} is obtained directly from {@link Archive#expand()} implementation
		 * provided by this class.
		 */
		public InputStream getInputStream() {
			return inputStream;
		}
	}

}
