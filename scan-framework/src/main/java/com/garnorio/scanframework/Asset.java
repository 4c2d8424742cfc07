package com.garnorio.scanframework;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An immutable set of attributes describing one scanned thing, each reached through its key.
 */
public final class Asset {

    /**
     * Names an asset attribute holding values of type {@code T}. Keys compare by identity, so each
     * key is one constant, usually an anonymous subclass: {@code new Key<String>("NAME") {}}.
     */
    public abstract static class Key<T> {

        private final String name;

        protected Key(final String name) {
            this.name = checkNotNull(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final ImmutableMap<Key<?>, Object> attributes;

    private Asset(final Map<Key<?>, Object> attributes) {
        this.attributes = ImmutableMap.copyOf(attributes);
    }

    /**
     * When attributes share a key, the last one wins.
     */
    public static Asset from(final Iterable<AssetAttribute> attributes) {
        return new Asset(ImmutableMap.<Key<?>, Object>of()).with(attributes);
    }

    /**
     * A new asset holding this asset's attributes and the given ones, which replace any of the
     * same key.
     */
    public Asset with(final Iterable<AssetAttribute> attributes) {
        final Map<Key<?>, Object> result = new LinkedHashMap<>(this.attributes);
        for (final AssetAttribute attribute : attributes) {
            result.put(attribute.key(), attribute.value());
        }
        return new Asset(result);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(final Key<T> key) {
        return (T) attributes.get(key);
    }

    public <T> T get(final Key<T> key, final T defaultValue) {
        final T value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * A missing flag reads as {@code false}.
     */
    public boolean check(final Key<Boolean> key) {
        return Boolean.TRUE.equals(get(key));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).addValue(attributes).toString();
    }
}
