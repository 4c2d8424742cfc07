package com.garnorio.scanframework;

import static com.google.common.base.Preconditions.checkNotNull;

import com.garnorio.scanframework.hash.HashingStreamAssetAttributeHandler;
import com.garnorio.scanframework.hash.MoreHashing;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.util.Set;

import javax.annotation.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * The attributes every scan can collect, each enabled by registering its key: the identifier and
 * type flags, size and times from the resource's file attributes, and digests of its content.
 */
public final class StandardAssetAttributes {

    /**
     * A key whose value is read from the resource's file attributes, or digested from its content
     * when the key has a hash function.
     */
    public abstract static class StandardKey<T> extends Asset.Key<T> {

        private StandardKey(final String name) {
            super(name);
        }

        /** The value for the resource, or {@code null} when it has none. */
        @Nullable
        abstract T read(ResourceFileAttributes attributes);
    }

    private static final class HashKey extends StandardKey<HashCode> {

        private final HashFunction hashFunction;

        private HashKey(final String name, final HashFunction hashFunction) {
            super(name);
            this.hashFunction = checkNotNull(hashFunction);
        }

        /** Digests come from the content stream, never from the file attributes. */
        @Override
        HashCode read(final ResourceFileAttributes attributes) {
            return null;
        }
    }

    public static final StandardKey<HID> HID = new StandardKey<HID>("HID") {
        @Override
        HID read(final ResourceFileAttributes attributes) {
            return attributes.hierarchicalIdentifier();
        }
    };
    public static final StandardKey<Boolean> IS_ARCHIVE = new StandardKey<Boolean>("IS_ARCHIVE") {
        @Override
        Boolean read(final ResourceFileAttributes attributes) {
            return attributes.isArchive();
        }
    };
    public static final StandardKey<Boolean> IS_DIRECTORY = new StandardKey<Boolean>("IS_DIRECTORY") {
        @Override
        Boolean read(final ResourceFileAttributes attributes) {
            return attributes.isDirectory();
        }
    };
    /** The size in bytes; directories have none. */
    public static final StandardKey<Long> SIZE = new StandardKey<Long>("SIZE") {
        @Override
        Long read(final ResourceFileAttributes attributes) {
            return attributes.isDirectory() ? null : attributes.size();
        }
    };
    /** Milliseconds since the epoch. */
    public static final StandardKey<Long> LAST_MODIFIED_TIME = new StandardKey<Long>("LAST_MODIFIED_TIME") {
        @Override
        Long read(final ResourceFileAttributes attributes) {
            return attributes.lastModifiedTime().toMillis();
        }
    };
    /** Milliseconds since the epoch. */
    public static final StandardKey<Long> CREATION_TIME = new StandardKey<Long>("CREATION_TIME") {
        @Override
        Long read(final ResourceFileAttributes attributes) {
            return attributes.creationTime().toMillis();
        }
    };
    public static final StandardKey<HashCode> MD5 = new HashKey("MD5", Hashing.md5());
    public static final StandardKey<HashCode> SHA1 = new HashKey("SHA1", Hashing.sha1());
    /** SHA-1 of the printable ASCII bytes only, so whitespace and line ends do not count. */
    public static final StandardKey<HashCode> SHA1_ASCII_PRINTABLE =
            new HashKey("SHA1_ASCII_PRINTABLE", MoreHashing.sha1AsciiPrintable());

    private StandardAssetAttributes() {
    }

    /**
     * Adds the attribute of each registered key that reads the file attributes. The key set is
     * read on every call, so keys registered later count.
     */
    static final class StandardAssetAttributeHandler implements Func1<Resource, Observable<AssetAttribute>> {

        private final Set<StandardKey<?>> keys;

        StandardAssetAttributeHandler(final Set<StandardKey<?>> keys) {
            this.keys = checkNotNull(keys);
        }

        @Override
        public Observable<AssetAttribute> call(final Resource resource) {
            try {
                final ResourceFileAttributes attributes = resource.attributes(ResourceFileAttributes.class);
                final ImmutableList.Builder<AssetAttribute> result = ImmutableList.builder();
                for (final StandardKey<?> key : keys) {
                    add(result, key, attributes);
                }
                return Observable.from(result.build());
            } catch (final RuntimeException e) {
                return Observable.error(e);
            }
        }

        private static <T> void add(final ImmutableList.Builder<AssetAttribute> result, final StandardKey<T> key,
                final ResourceFileAttributes attributes) {
            final T value = key.read(attributes);
            if (value != null) {
                result.add(AssetAttribute.of(key, value));
            }
        }
    }

    /**
     * One digesting stream handler per registered hash key, taken from the key set at each
     * subscription.
     */
    static Observable<StreamAssetAttributeHandler<?, ?>> standardStreamAssetAttributeHandlers(
            final Set<StandardKey<?>> keys) {
        return Observable.from(keys)
                .ofType(HashKey.class)
                .map(new Func1<HashKey, StreamAssetAttributeHandler<?, ?>>() {
                    @Override
                    public StreamAssetAttributeHandler<?, ?> call(final HashKey key) {
                        return new HashingStreamAssetAttributeHandler(key, key.hashFunction);
                    }
                });
    }
}
