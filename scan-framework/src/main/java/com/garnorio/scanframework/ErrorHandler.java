package com.garnorio.scanframework;

import java.io.IOException;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * By default errors are passed to the no-op callbacks and the scan continues. Subclasses override
 * doResourceError or doAssetAttributeError to record failures.
 */
public class ErrorHandler {

	private final boolean stopOnResourceError;
	private final boolean stopOnAssetAttributeError;

	/**
	 * Constructs an instance that records errors but continues execution.
	 */
	protected ErrorHandler() {

		this(false, false);
	}

	/**
	 * Constructs an instance that records errors but (perhaps) continues
	 * execution depending on the supplied flags.
	 * 
	 * @param stopOnResourceError
	 *            {@code true} if the scan should terminate due to a resource
	 *            error
	 * @param stopOnAssetAttributeError
	 *            {@code true} if the scan should terminate due to an error
	 *            resulting from an {@code AssetAttributeHandler}
	 */
	protected ErrorHandler(boolean stopOnResourceError, boolean stopOnAssetAttributeError) {

		this.stopOnResourceError = stopOnResourceError;
		this.stopOnAssetAttributeError = stopOnAssetAttributeError;
	}

	/**
	 * Invoked when an error occurs reading or enumerating resources.
	 * 
	 * @param failure
	 *            the non-{@code null} error
	 */
	public void doResourceError(Throwable failure) {}

	/**
	 * Invoked when an error occurs obtaining asset attributes.
	 * 
	 * @param failure
	 *            the non-{@code null} error
	 */
	public void doAssetAttributeError(Throwable failure) {}

	/**
	 * Indicates whether a scan should stop due to a resource error.
	 * 
	 * @return {@code true} if a scan should stop due to a resource error.
	 */
	public boolean stopOnResourceError() {

		return stopOnResourceError;
	}

	/**
	 * Indicates whether a scan should stop due to an asset attribute generation
	 * error.
	 * 
	 * @return {@code true} if a scan should stop due to an asset attribute
	 *         generation error
	 */
	public boolean stopOnAssetAttributeError() {

		return stopOnAssetAttributeError;
	}

	/**
	 * Every error reaches doResourceError first, then it is either rethrown or turned into
	 * completion. In both cases the upstream has already terminated, so resources after the
	 * failing one are not emitted.
	 */
	final Observable.Transformer<Resource, Resource> forResources() {

		return new Observable.Transformer<Resource, Resource>() {

			@Override
			public Observable<Resource> call(final Observable<Resource> resources) {

				return resources.doOnError(new Action1<Throwable>() {

					@Override
					public void call(final Throwable failure) {

						doResourceError(failure);
					}

				}).onErrorResumeNext(new Func1<Throwable, Observable<Resource>>() {

					@Override
					public Observable<Resource> call(final Throwable failure) {

						return stopOnResourceError() ? Observable.<Resource> error(failure)
								: Observable.<Resource> empty();
					}

				});
			}

		};

	}

	/**
	 * Same policy as forResources, but for attribute failures, using stopOnAssetAttributeError.
	 */
	final Observable.Transformer<AssetAttribute, AssetAttribute> forAssetAttributes() {

		return new Observable.Transformer<AssetAttribute, AssetAttribute>() {

			@Override
			public Observable<AssetAttribute> call(Observable<AssetAttribute> assetAttributes) {

				return assetAttributes.doOnError(new Action1<Throwable>() {

					@Override
					public void call(final Throwable failure) {

						doAssetAttributeError(failure);
					}

				}).onErrorResumeNext(new Func1<Throwable, Observable<AssetAttribute>>() {

					@Override
					public Observable<AssetAttribute> call(final Throwable failure) {

						return stopOnAssetAttributeError() ? Observable.<AssetAttribute> error(failure)
								: Observable.<AssetAttribute> empty();
					}

				});
			}

		};
	}

	final Observable.Transformer<Resource, Resource> forQuineArchive() {

		// One exception instance is created per forQuineArchive call and shared by every
		// subscription; its stack trace is the one at creation.
		final Throwable failure = new IOException("archive contains itself").fillInStackTrace();

		return new Observable.Transformer<Resource, Resource>() {

			@Override
			public Observable<Resource> call(final Observable<Resource> ignored) {

				// The incoming stream is never subscribed. The result always reports the
				// self-containing archive through the resource policy, so it either errors or
				// completes empty.
				return Observable.<Resource>error(failure).compose(forResources());
			}

		};

	}
}
