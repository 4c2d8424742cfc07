/*
 * Lets a subclass supply one ByteSource through delegate() and answers each overridden method by
 * calling that source. These cover reading, sizing, slicing, copying, hashing and comparing. The
 * wrapper keeps no state of its own: delegate() is called anew for every forwarded call.
 */
package com.garnorio.rxfiles.io;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A byte source where all methods are forwarded to a delegate byte source.
 *
 */
public abstract class ForwardingByteSource extends ByteSource {

    protected ForwardingByteSource() {
    }

    /**
     * Called on every forwarded method rather than cached, so it must return a usable source each
     * time; SimpleResourceByteSource.openChannel also calls it to unwrap one forwarding layer.
     */
    protected abstract ByteSource delegate();

    @Override
    public InputStream openStream() throws IOException {
        return delegate().openStream();
    }

    @Override
    public CharSource asCharSource(Charset charset) {
        // Returns the delegate's own char view, so reads through it no longer pass through this
        // forwarder.
        return delegate().asCharSource(charset);
    }

    @Override
    public InputStream openBufferedStream() throws IOException {
        return delegate().openBufferedStream();
    }

    @Override
    public ByteSource slice(long offset, long length) {
        // Returns the delegate's slice, so calls on the result bypass this forwarder and any
        // subclass overrides.
        return delegate().slice(offset, length);
    }

    @Override
    public boolean isEmpty() throws IOException {
        return delegate().isEmpty();
    }

    @Override
    public long size() throws IOException {
        return delegate().size();
    }

    @Override
    public long copyTo(OutputStream output) throws IOException {
        return delegate().copyTo(output);
    }

    @Override
    public long copyTo(ByteSink sink) throws IOException {
        return delegate().copyTo(sink);
    }

    @Override
    public byte[] read() throws IOException {
        return delegate().read();
    }

    @Override
    public HashCode hash(HashFunction hashFunction) throws IOException {
        return delegate().hash(hashFunction);
    }

    @Override
    public boolean contentEquals(ByteSource other) throws IOException {
        // Compares the delegate's bytes with other; this forwarder's own methods are not
        // consulted.
        return delegate().contentEquals(other);
    }
}
