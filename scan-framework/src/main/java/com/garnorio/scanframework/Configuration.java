package com.garnorio.scanframework;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tika.detect.Detector;

import rx.Observable;
import rx.functions.Func1;

/**
 * The configuration from which a {@link Scan} uses to configure itself from.
 * 
 * <p>Instances of this type are mutable but thread-safe.
 */
class Configuration {

	/**
	 * 64 * 1_024 = 65,536 bytes read up front for content type and digest checks unless
	 * setResourceBufferSize replaces it.
	 */
	private static final int DEFAULT_RESOURCE_BUFFER_SIZE = 64 * 1_024;
	/**
	 * Long.MAX_VALUE means no resource is rejected for size unless a smaller limit is set.
	 */
	private static final long DEFAULT_MAX_RESOURCE_SIZE = Long.MAX_VALUE;
	/**
	 * Integer.MAX_VALUE leaves nested archives effectively unbounded until setNesting lowers it.
	 */
	private static final int DEFAULT_NESTING = Integer.MAX_VALUE;

	/** Errors handler. */
	private final AtomicReference<ErrorHandler> errors = new AtomicReference<>(new ErrorHandler());

	/** Asset attribute handlers */
	private final Collection<Func1<Resource, Observable<AssetAttribute>>> assetAttributeHandlers =
			new ConcurrentLinkedDeque<>();
	/** Buffered asset attribute handlers */
	private final Collection<StreamAssetAttributeHandler<?, ?>> streamAssetAttributeHandlers =
			new ConcurrentLinkedDeque<>();
	/** Standard asset attributes */
	private final Set<StandardAssetAttributes.StandardKey<?>> standardAssetAttributeKeys = new CopyOnWriteArraySet<>();

	/** Buffer size. */
	private final AtomicInteger resourceBufferSize = new AtomicInteger(DEFAULT_RESOURCE_BUFFER_SIZE);
	/** Maximum resource size. */
	private final AtomicLong maxResourceSize = new AtomicLong(DEFAULT_MAX_RESOURCE_SIZE);

	/** Maximum nesting. */
	private final AtomicInteger nesting = new AtomicInteger(DEFAULT_NESTING);

	/** Content type detector. */
	private final AtomicReference<Detector> contentTypeDetector;

	/**
	 * Observable.from walks the live deque at each subscription, so handlers added later are seen
	 * by later subscribers. The deque's weakly consistent iteration means a concurrent add does
	 * not throw.
	 */
	private final Observable<Func1<Resource, Observable<AssetAttribute>>> assetAttributeHandlersView =
			Observable.from(assetAttributeHandlers);
	/**
	 * Built in the constructor as the built-in stream handlers for the standard keys, merged with
	 * whatever is in streamAssetAttributeHandlers when subscribed.
	 */
	private final Observable<StreamAssetAttributeHandler<?, ?>> streamAssetAttributeHandlersView;

	/**
	 * Exactly two handlers are registered here, and hasAttributes relies on that count; adding or
	 * removing a built-in handler means changing the threshold there too.
	 */
	Configuration() {
		// The standard handler is handed the same key set that addStandardAssetAttribute fills, so
		// keys added after construction go to this instance.
		this.assetAttributeHandlers.add(new StandardAssetAttributes.StandardAssetAttributeHandler(standardAssetAttributeKeys));
		this.assetAttributeHandlers.add(new ScanResource.ScanResourceAssetAttributeHandler());
		this.streamAssetAttributeHandlersView = StandardAssetAttributes.standardStreamAssetAttributeHandlers(standardAssetAttributeKeys)
				.mergeWith(Observable.from(streamAssetAttributeHandlers));
		// MinimalDetector is the default until setContentTypeDetector replaces it.
		this.contentTypeDetector = new AtomicReference<>(new MinimalDetector());
	}

	/**
	 * Indicates whether this configuration has any asset attributes enabled.
	 * 
	 * @return {@code true} if this configuration has any asset attributes
	 *         enabled; otherwise {@code false}
	 */
	public boolean hasAttributes() {

		/*
		 * 2 asset attribute handlers are added by constructor. Anything greater
		 * indicates that at least 1 other asset attribute handler has been
		 * registered.
		 */
		return assetAttributeHandlers.size() + streamAssetAttributeHandlers.size()
				+ standardAssetAttributeKeys.size() > 2;
	}

	/**
	 * Gets the error handling configuration.
	 * 
	 * @return the error handling configuration
	 */
	public ErrorHandler errors() {

		return errors.get();
	}

	/**
	 * Gets the asset attribute generators.
	 * 
	 * <p>Asset attribute generators are evaluated in the order of registration.
	 * 
	 * @return the (immutable) set of registered asset attribute generators
	 */
	public Observable<Func1<Resource, Observable<AssetAttribute>>> assetAttributeHandlers() {

		// Always the same Observable instance; each subscription reflects the handlers registered
		// at that moment, in insertion order.
		return assetAttributeHandlersView;
	}

	/**
	 * Gets the asset attribute generators that implement buffered asset
	 * attribute snapshots.
	 * 
	 * <p>Asset attribute generators are evaluated in the order of registration.
	 * 
	 * @return the (immutable) set of registered asset attribute generators
	 */
	public Observable<StreamAssetAttributeHandler<?, ?>> streamAssetAttributeHandlers() {

		return streamAssetAttributeHandlersView;
	}

	/**
	 * Gets the maximum number of bytes to check for mime type, MD5 and
	 * SHA-256.
	 * 
	 * @return the maximum number of bytes to check for mime type, MD5 and
	 *         SHA-256.
	 */
	public int resourceBufferSize() {

		return resourceBufferSize.get();
	}

	/**
	 * Gets the maximum size of input streams.
	 * 
	 * @return the maximum size of input streams
	 */
	public long maxResourceSize() {

		return maxResourceSize.get();
	}

	/**
	 * Gets the maximum nesting depth for assets that are themselves artifacts;
	 * jars, tar files, etc.
	 * 
	 * @return the maximum nesting depth for assets that are themselves
	 *         artifacts; jars, tar files, etc.
	 */
	public int nesting() {

		return nesting.get();
	}

	/**
	 * Gets the configuration's mime type detector.
	 * 
	 * @return the configuration's mime type detector
	 */
	public Detector contentTypeDetector() {

		return contentTypeDetector.get();
	}

	/**
	 * Sets the error handling configuration.
	 * 
	 * @param errors
	 *            the non-{@code null} error handling configuration
	 */
	// XXX: Should have configuration sealing interface
	protected void setErrors(ErrorHandler errors) {

		this.errors.set(errors);
	}

	/**
	 * Adds a asset attribute handler.
	 * 
	 * <p>Asset attribute handlers are invoked in the order of registration.
	 * 
	 * @param assetAttributeHandler
	 *            the non-{@code null} asset attribute handler
	 */
	// XXX: Should have configuration sealing interface
	protected void addAssetAttributeHandler(AssetAttributeHandler<?> assetAttributeHandler) {

		// A null handler fails here with a NullPointerException and is never added, so the deque
		// holds no nulls.
		this.assetAttributeHandlers.add(Preconditions.checkNotNull(assetAttributeHandler));
	}

	/**
	 * Adds a stream asset attribute handler.
	 * 
	 * @param streamAssetAttributeHandler
	 *            the non-{@code null} stream asset attribute handler
	 */
	protected void addStreamAssetAttributeHandler(StreamAssetAttributeHandler<?, ?> streamAssetAttributeHandler) {

		streamAssetAttributeHandlers.add(Preconditions.checkNotNull(streamAssetAttributeHandler));
	}

	/**
	 * Adds a standard asset attribute to the configuration.
	 * 
	 * @param key
	 *            the non-{@code null} standard attribute key
	 */
	protected void addStandardAssetAttribute(StandardAssetAttributes.StandardKey<?> key) {

		// The set ignores a key that is already present, so repeated registration does not
		// double-count in hasAttributes.
		this.standardAssetAttributeKeys.add(Preconditions.checkNotNull(key));
	}

	/**
	 * Sets the maximum number of bytes to check for mime type, MD5 ans SHA-256.
	 * 
	 * @param resourceBufferSize
	 *            the maximum number of bytes to check for mime type, MD5 ans
	 *            SHA-256
	 */
	protected void setResourceBufferSize(int resourceBufferSize) {

		this.resourceBufferSize.set(resourceBufferSize);
	}

	/**
	 * Sets the maximum size of assets to scan.
	 * 
	 * @param maxResourceSize
	 *            the maximum size of data to visit
	 */
	protected void setMaxResourceSize(long maxResourceSize) {

		this.maxResourceSize.set(maxResourceSize);
	}

	/**
	 * Sets the maximum nesting depth for assets that are themselves containers;
	 * jars, tar files, etc.
	 * 
	 * @param nesting
	 *            the maximum nesting depth
	 */
	protected void setNesting(int nesting) {

		this.nesting.set(nesting);
	}

	/**
	 * Sets the configuration's mime type detector.
	 * 
	 * @param contentTypeDetector
	 *            the non-{@code null} mime type detector
	 */
	protected void setContentTypeDetector(Detector contentTypeDetector) {

		this.contentTypeDetector.set(Preconditions.checkNotNull(contentTypeDetector));
	}

}
