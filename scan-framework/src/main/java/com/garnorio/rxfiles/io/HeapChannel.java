/*
 * Reads a fixed region of a byte array through the seekable channel interface, without copying the
 * array. The channel keeps a read position relative to the start of the region; read, position and
 * size fail once the channel is closed, and write and truncate always throw
 * NonWritableChannelException.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * A read-only seekable channel over a region of a byte array.
 */
public class HeapChannel implements SeekableByteChannel {

	private final byte[] buf;
	private final int offset;
	private final int length;
	/**
	 * Relative to offset, and may be set beyond length, in which case reads return end of stream.
	 */
	private long position;
	private volatile boolean open = true;

	public HeapChannel(byte[] buf, int offset, int length) {
		// The region from offset to offset + length must lie within the array.
		Preconditions.checkPositionIndexes(offset, offset + length, buf.length);
		this.buf = buf;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public synchronized int read(ByteBuffer dst) throws IOException {
		ensureOpen();
		// End of stream once the region is used up, including after a seek past its end.
		if (position >= length) {
			return -1;
		}
		// With length 10, position 7 and room for 8 bytes in dst, n is 3, and the next read
		// returns -1.
		int n = (int) Math.min(dst.remaining(), length - position);
		dst.put(buf, offset + (int) position, n);
		position += n;
		return n;
	}

	@Override
	public int write(ByteBuffer src) {
		throw new NonWritableChannelException();
	}

	@Override
	public synchronized long position() throws IOException {
		ensureOpen();
		return position;
	}

	@Override
	public synchronized SeekableByteChannel position(long newPosition) throws IOException {
		// Any non-negative position is accepted, even past the end of the region.
		Preconditions.checkArgument(newPosition >= 0, "negative position: %s", newPosition);
		ensureOpen();
		this.position = newPosition;
		return this;
	}

	@Override
	public long size() throws IOException {
		ensureOpen();
		return length;
	}

	@Override
	public SeekableByteChannel truncate(long size) {
		throw new NonWritableChannelException();
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		// Closing again has no further effect; open is volatile so that isOpen sees the change
		// without taking the lock.
		open = false;
	}

	private void ensureOpen() throws ClosedChannelException {
		if (!open) {
			throw new ClosedChannelException();
		}
	}
}
