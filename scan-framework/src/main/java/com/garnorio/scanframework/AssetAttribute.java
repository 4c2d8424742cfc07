/*
 * Holds one key and its non-null value for an Asset. Asset.from and Asset.with copy these pairs
 * into a map in order, so a later pair replaces an earlier one with the same key.
 */
package com.garnorio.scanframework;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * One keyed value of an {@link Asset}.
 */
public final class AssetAttribute {

    private final Asset.Key<?> key;
    private final Object value;

    private AssetAttribute(final Asset.Key<?> key, final Object value) {
        this.key = checkNotNull(key);
        // A null value fails here, so a handler that has no value must emit no attribute at all,
        // as AssetAttributeHandler.call does.
        this.value = checkNotNull(value);
    }

    /**
     * The shared type parameter ties the value's type to the key's, which Asset.get relies on for
     * its unchecked cast.
     */
    public static <T> AssetAttribute of(final Asset.Key<T> key, final T value) {
        return new AssetAttribute(key, value);
    }

    public Asset.Key<?> key() {
        return key;
    }

    public Object value() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
