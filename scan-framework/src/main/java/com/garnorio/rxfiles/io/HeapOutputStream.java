/*
 * Extends the JDK byte array stream with read-side views of what has been written so far. It
 * offers a channel, an input stream, or a transfer to a channel, each covering bytes 0 to count of
 * the internal buffer.
 */
package com.garnorio.rxfiles.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

public class HeapOutputStream extends ByteArrayOutputStream {

	public HeapOutputStream() {
		this(32);
	}

	public HeapOutputStream(int size) {
		super(size);
	}

	/**
	 * Compares against the allocated array length, not the bytes written, so after reset the
	 * stream still reports room for its earlier capacity.
	 */
	public boolean hasCapacity(long size) {
		return size <= buf.length;
	}

	public synchronized void transferTo(WritableByteChannel channel) throws IOException {
		channel.write(ByteBuffer.wrap(buf, 0, count));
	}

	public synchronized SeekableByteChannel getChannel() {
		return new HeapChannel(buf, 0, count);
	}

	public synchronized InputStream getInputStream() {
		return new HeapInputStream(buf, 0, count);
	}
}
