package com.garnorio.rxfiles.rx;

import com.google.common.io.Closeables;

import java.io.Closeable;
import java.io.IOException;

import rx.Observable;
import rx.Observable.Transformer;
import rx.functions.Action0;

/**
 * Small Rx helpers shared by the archive and scan layers.
 */
public final class RxUtils {

    private static final Transformer<Object, Object> NOOP = new Transformer<Object, Object>() {
        @Override
        public Observable<Object> call(final Observable<Object> observable) {
            return observable;
        }
    };

    private RxUtils() {
    }

    /**
     * A transformer that hands its input back unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> Transformer<T, T> noop() {
        return (Transformer<T, T>) (Transformer<?, ?>) NOOP;
    }

    /**
     * An action that closes the given resource; a failure to close is swallowed, since the action
     * runs when the stream is already ending.
     */
    public static Action0 close(final Closeable closeable) {
        return new Action0() {
            @Override
            public void call() {
                try {
                    Closeables.close(closeable, true);
                } catch (final IOException impossible) {
                    // swallowed by Closeables
                }
            }
        };
    }

}
