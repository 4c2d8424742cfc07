package com.garnorio.scanframework;

import static com.google.common.base.Preconditions.checkNotNull;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Template for an asset attribute computed from a resource on its own, once per resource.
 *
 * @param <T>
 *            The value type of the attribute.
 */
public abstract class AssetAttributeHandler<T> implements Func1<Resource, Observable<AssetAttribute>> {

    private final Asset.Key<T> key;

    protected AssetAttributeHandler(final Asset.Key<T> key) {
        this.key = checkNotNull(key);
    }

    /**
     * Returns the value for the resource, or {@code null} to leave the attribute unset.
     */
    @Nullable
    protected abstract T apply(Resource resource) throws Exception;

    /**
     * Emits at most one attribute; a failure of apply is emitted as an error instead of thrown.
     */
    @Override
    public final Observable<AssetAttribute> call(final Resource resource) {
        try {
            final T value = apply(resource);
            return value != null ? Observable.just(AssetAttribute.of(key, value)) : Observable.<AssetAttribute>empty();
        } catch (final Exception e) {
            return Observable.error(e);
        }
    }
}
