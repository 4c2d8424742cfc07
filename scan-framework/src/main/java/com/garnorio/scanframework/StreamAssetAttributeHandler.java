/*
 * Fans one byte stream out to many per-handler sinks and turns what each sink received into asset
 * attributes. AssetAttributeHandlerOutputStream.create asks every handler for a fresh state and a
 * sink bound to it, and wraps each pair in a StateHolder. Writes then go to the wrapped stream and
 * to each holder's sink. A sink that throws is recorded and skipped from then on, without
 * disturbing the others. Closing the tee closes every sink and runs each handler's get on its
 * state, so assetAttributes must be read after close to yield anything but empty results.
 */
package com.garnorio.scanframework;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.scanframework.Asset.Key;
import com.google.common.collect.ImmutableList;

import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Template asset attribute handler for streams.
 *
 * @param <S>
 *            The type of the per-stream state.
 * @param <T>
 *            The value type for the associated asset attribute.
 */
public abstract class StreamAssetAttributeHandler<S, T> {

    /**
     * Pairs one handler's state with its sink and keeps the first failure; later failures are
     * attached to it as suppressed exceptions.
     */
    private static class StateHolder<S> implements AutoCloseable, Flushable {

        @Nullable
        private final S state;
        private final OutputStream sink;
        private final AtomicReference<Throwable> failure = new AtomicReference<>();
        private final Func1<S, Observable<AssetAttribute>> finisher;
        /**
         * Null until close runs. Afterwards it holds either the recorded error or the finisher's
         * result, and a non-null value makes later close calls do nothing.
         */
        private Observable<AssetAttribute> assetAttributes;

        private StateHolder(@Nullable final S state,
                final OutputStream sink,
                final Func1<S, Observable<AssetAttribute>> finisher) {
            this.state = state;
            this.sink = checkNotNull(sink);
            this.finisher = checkNotNull(finisher);
        }

        boolean isNotFailed() {
            return failure.get() == null;
        }

        OutputStream sink() {
            return sink;
        }

        /**
         * compareAndSet keeps the first throwable as the one reported. For example, a write
         * IOException followed by a close IOException yields the write error with the close error
         * suppressed.
         */
        void onError(final Throwable t) {
            if (!failure.compareAndSet(null, t)) {
                failure.get().addSuppressed(t);
            }
        }

        @Override
        public void flush() {
            try {
                sink.flush();
            } catch (final IOException | RuntimeException e) {
                onError(e);
            }
        }

        @Override
        public void close() {
            // The result is fixed even when closing the sink throws, because the finally block
            // still chooses between error and finisher.
            if (assetAttributes == null) {
                try {
                    sink.close();
                } catch (final IOException | RuntimeException e) {
                    onError(e);
                } finally {
                    // An earlier write or flush failure takes precedence, so get is not called on
                    // a state whose stream was only partly fed.
                    final Throwable failure = this.failure.get();
                    if (failure != null) {
                        assetAttributes = Observable.error(failure);
                    } else {
                        assetAttributes = finisher.call(state);
                    }
                }
            }
        }

    }

    static final class AssetAttributeHandlerOutputStream extends OutputStream {

        private final OutputStream out;
        private final Iterable<StateHolder<?>> stateHolders;

        private AssetAttributeHandlerOutputStream(final OutputStream out, final Iterable<StateHolder<?>> stateHolders) {
            this.out = checkNotNull(out);
            // Copying forces the blocking iterable built in create, so every handler's state and
            // sink exist before the first byte is written.
            this.stateHolders = ImmutableList.copyOf(stateHolders);
        }

        public static AssetAttributeHandlerOutputStream create(
                final OutputStream out,
                Observable<StreamAssetAttributeHandler<?, ?>> handlers) {
            // Handlers are turned into holders synchronously. An error from the handlers
            // observable, or from generateState or generateStream, comes out of create as an
            // exception.
            return new AssetAttributeHandlerOutputStream(
                    out,
                    handlers
                    .map(new Func1<StreamAssetAttributeHandler<?, ?>, StateHolder<?>>() {
                        @Override
                        public StateHolder<?> call(final StreamAssetAttributeHandler<?, ?> handler) {
                            return createStateHolder(handler);
                        }
                        private <S> StateHolder<S> createStateHolder(final StreamAssetAttributeHandler<S, ?> handler) {
                            final S state = handler.generateState();
                            final OutputStream sink = handler.generateStream(state);
                            return new StateHolder<>(state, sink, handler.ON_COMPLETE);
                        }
                    })
                    .toBlocking().toIterable());
        }

        /**
         * Holders that were never closed contribute an empty observable. mergeDelayError lets
         * every handler's attribute through before any handler's error is reported.
         */
        public Observable<AssetAttribute> assetAttributes() {
            return Observable.mergeDelayError(
                    Observable.from(stateHolders)
                    .map(new Func1<StateHolder<?>, Observable<AssetAttribute>>() {
                        @Override
                        public Observable<AssetAttribute> call(final StateHolder<?> stateHolder) {
                            return firstNonNull(stateHolder.assetAttributes, Observable.<AssetAttribute>empty());
                        }
                    }));
        }

        @Override
        public void write(final int b) throws IOException {
            // The wrapped stream is written first and its exceptions reach the caller, while sink
            // failures are only recorded on their holder.
            out.write(b);
            for (final StateHolder<?> stateHolder : stateHolders) {
                if (stateHolder.isNotFailed()) {
                    try {
                        stateHolder.sink().write(b);
                    } catch (final IOException | RuntimeException e) {
                        stateHolder.onError(e);
                    }
                }
            }
        }

        @Override
        public void write(final byte[] b) throws IOException {
            // Delegates so that both array forms share the same fan-out and failure handling.
            write(b, 0, b.length);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            out.write(b, off, len);
            for (final StateHolder<?> stateHolder : stateHolders) {
                if (stateHolder.isNotFailed()) {
                    try {
                        stateHolder.sink().write(b, off, len);
                    } catch (final IOException | RuntimeException e) {
                        stateHolder.onError(e);
                    }
                }
            }
        }

        @Override
        public void flush() throws IOException {
            // Sinks are flushed before the wrapped stream; a failing sink flush marks only that
            // holder as failed.
            for (final StateHolder<?> stateHolder : stateHolders) {
                if (stateHolder.isNotFailed()) {
                    stateHolder.flush();
                }
            }
            out.flush();
        }

        @Override
        public void close() {
            // Only the handler sinks are closed here; the wrapped stream stays open for whoever
            // supplied it.
            for (final StateHolder<?> stateHolder : stateHolders) {
                stateHolder.close();
            }
        }

    }

    /**
     * Adapts get into the finisher a holder runs on close. A non-null value becomes one attribute
     * under key, null gives no attribute, and an exception from get becomes an error observable
     * instead of being thrown.
     */
    private final Func1<S, Observable<AssetAttribute>> ON_COMPLETE = new Func1<S, Observable<AssetAttribute>>() {
        @Override
        public Observable<AssetAttribute> call(final S state) {
            try {
                final T value = get(state);
                if (value != null) {
                    return Observable.just(AssetAttribute.of(key, value));
                } else {
                    return Observable.empty();
                }
            } catch (final Exception e) {
                return Observable.error(e);
            }

        }
    };
    private final Key<T> key;

    protected StreamAssetAttributeHandler(final Key<T> key) {
        this.key = checkNotNull(key);
    }

    /**
     * Called once per holder; the returned state, possibly null, is handed to both generateStream
     * and get.
     */
    @Nullable
    protected abstract S generateState();

    protected abstract OutputStream generateStream(@Nullable S state);

    @Nullable
    protected abstract T get(@Nullable S state) throws Exception;

}
