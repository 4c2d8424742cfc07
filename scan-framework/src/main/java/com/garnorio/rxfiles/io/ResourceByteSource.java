/*
 * Extends Guava's ByteSource with a seekable channel, cached hashes, slices and a cached head
 * buffer holding the first bytes of the content. Subclasses supply openStream and openChannel, and
 * size reads the size from a fresh channel. A slice narrows the parent's channel with
 * MoreChannels.slice, or skips and limits the parent's stream. Hash results are stored per
 * HashFunction, and precomputeHash can seed them. openHead fills the head buffer from a new stream
 * and reuses it while it is large enough; resetHeadBuffer lets a caller fill it from data it is
 * already reading.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

public abstract class ResourceByteSource extends ByteSource {

    /**
     * Passes on at most limit bytes in total and silently drops the rest, so a whole stream can be
     * copied into the head buffer without it growing past capacity.
     */
    private static class LimitOutputStream extends FilterOutputStream {

        private int remaining;

        public LimitOutputStream(OutputStream out, int limit) {
            super(out);
            this.remaining = limit;
        }

        @Override
        public void write(int b) throws IOException {
            if (remaining-- > 0) {
                out.write(b);
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes only the part that fits; for example, with 3 bytes left, a 10-byte write
            // passes 3 bytes and leaves remaining at 0.
            if (remaining > 0) {
                int l = Math.min(remaining, len);
                out.write(b, off, l);
                remaining -= l;
            }
        }

    }

    /**
     * A view of bytes offset to offset+length of the enclosing source; each open reopens the
     * parent and narrows it.
     */
    private class SlicedResourceByteSource extends ResourceByteSource {

        private final long offset;
        private final long length;

        private SlicedResourceByteSource(long offset, long length) {
            Preconditions.checkArgument(offset >= 0 && length >= 0);

            this.offset = offset;
            this.length = length;
        }

        @Override
        public SeekableByteChannel openChannel() throws IOException {
            // MoreChannels.slice shifts positions by offset, so position 0 of the returned channel
            // is byte offset of the parent.
            return MoreChannels.slice(ResourceByteSource.this.openChannel(), offset, length);
        }

        @Override
        public InputStream openStream() throws IOException {
            return sliceStream(ResourceByteSource.this.openStream());
        }

        @Override
        public InputStream openBufferedStream() throws IOException {
            // Slices the parent's buffered stream, so the buffering sits below the skip and the
            // limit.
            return sliceStream(ResourceByteSource.this.openBufferedStream());
        }

        private InputStream sliceStream(InputStream in) throws IOException {
            // skipFully throws EOFException if the stream ends before offset; the stream is closed
            // before any exception goes on, so a failed open leaves no stream open.
            if (offset > 0) {
                try {
                    ByteStreams.skipFully(in, offset);
                } catch (IOException | RuntimeException e) {
                    try {
                        throw e;
                    } finally {
                        in.close();
                    }
                }
            }
            // A length running past the end of the parent just yields fewer bytes.
            return ByteStreams.limit(in, length);
        }

        @Override
        public ResourceByteSource slice(long offset, long length) {
            Preconditions.checkArgument(offset >= 0 && length >= 0);
            // Slices never nest: offsets are added onto the parent, e.g. slice(10, 50).slice(5,
            // 100) becomes slice(15, 45) of the parent, and slice(10, 50).slice(60, 5) is empty.
            return ResourceByteSource.this.slice(this.offset + offset, Math.min(length, Math.max(0, this.length - offset)));
        }

        @Override
        public boolean isEmpty() throws IOException {
            // A zero length is empty without opening anything; otherwise the inherited ByteSource
            // check reads from the slice itself.
            return length == 0 || super.isEmpty();
        }

    }

    /**
     * Shared end-of-stream stream returned when there is no head; its mark and reset do nothing,
     * which fits a stream that never moves from its end.
     */
    private static InputStream EMPTY_INPUT_STREAM = new InputStream() {

        @Override
        public int read() {
            return -1;
        }

        @Override
        public int read(byte[] b) {
            return -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            return -1;
        }

        @Override
        public void mark(int readlimit) {
            // do nothing
        }

        @Override
        public void reset() throws IOException {
            // do nothing
        }

        @Override
        public boolean markSupported() {
            return true;
        }

    };

    /**
     * Holds the first bytes of the content once openHead or resetHeadBuffer has filled it; it is
     * null until then, and is set back to null when openHead fails to read.
     */
    private HeapOutputStream head;

    /**
     * The first hash call for a HashFunction reads the whole content; later calls with it return
     * the stored code without reading.
     */
    private final LoadingCache<HashFunction, HashCode> hashCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<HashFunction, HashCode>() {

        @Override
        public HashCode load(HashFunction hashFunction) throws IOException {
            // Calls the inherited hash rather than this class's own, which would go back into the
            // cache.
            return ResourceByteSource.super.hash(hashFunction);
        }

    });

    protected ResourceByteSource() {
    }

    /**
     * An existing ResourceByteSource is returned as is, so its hash cache and head are kept; any
     * other source is wrapped.
     */
    public static ResourceByteSource create(ByteSource bytes) {
        if (bytes instanceof ResourceByteSource) {
            return (ResourceByteSource) bytes;
        }
        return new SimpleResourceByteSource(bytes);
    }

    public static ResourceByteSource create(Path path) {
        return create(PathByteSource.create(path));
    }

    public abstract SeekableByteChannel openChannel() throws IOException;

    @Override
    public InputStream openBufferedStream() throws IOException {
        InputStream in = openStream();
        // Streams that are already buffered or held in memory are returned unwrapped, so no second
        // buffer is added.
        if (!(in instanceof BufferedInputStream || in instanceof HeapInputStream
                || in instanceof ByteArrayInputStream)) {
            return new BufferedInputStream(in);
        }
        return in;
    }

    @Override
    public HashCode hash(HashFunction hashFunction) throws IOException {
        try {
            return hashCache.get(hashFunction);
        } catch (ExecutionException e) {
            // An IOException, RuntimeException or Error from the loader is rethrown as is; any
            // other checked exception is wrapped in a RuntimeException.
            Throwables.propagateIfPossible(e.getCause(), IOException.class);
            throw Throwables.propagate(e.getCause());
        }
    }

    @Override
    public long size() throws IOException {
        // Opens and closes a channel on every call; the size is not cached.
        try (SeekableByteChannel channel = openChannel()) {
            return channel.size();
        }
    }

    @Override
    public ResourceByteSource slice(long offset, long length) {
        // The slice's constructor checks the arguments, so a negative offset or length throws
        // IllegalArgumentException.
        return new SlicedResourceByteSource(offset, length);
    }

    /**
     * Stores the code as if it had been computed, so a later hash(hashFunction) returns it without
     * reading; it is not checked against the content.
     */
    public void precomputeHash(HashFunction hashFunction, HashCode hash) {
        hashCache.put(hashFunction, hash);
    }

    public InputStream head() {
        // Returns only what is already cached and never reads the source.
        return head != null ? head.getInputStream() : EMPTY_INPUT_STREAM;
    }

    public InputStream openHead(int capacity) {
        // Refills only when there is no head or its array is smaller than capacity; for example,
        // after openHead(100), a later openHead(50) returns the same bytes, up to 100 of them.
        if (head == null || !head.hasCapacity(capacity)) {
            try (InputStream stream = openStream()) {
                // Copies at most capacity bytes; a shorter source leaves a shorter head.
                ByteStreams.copy(ByteStreams.limit(stream, capacity), resetHeadBuffer(capacity));
            } catch (IOException e) {
                // A read failure drops the head entirely, so no partly filled buffer is kept, and
                // the caller gets an empty stream instead of an exception.
                head = null;
                return EMPTY_INPUT_STREAM;
            }
        }
        return head.getInputStream();
    }

    /**
     * Reuses the buffer, emptied, when its array is big enough, and otherwise allocates one of
     * exactly capacity; the returned stream caps writes at capacity.
     */
    public OutputStream resetHeadBuffer(int capacity) {
        if (head != null && head.hasCapacity(capacity)) {
            head.reset();
        } else {
            head = new HeapOutputStream(capacity);
        }
        return new LimitOutputStream(head, capacity);
    }

}
