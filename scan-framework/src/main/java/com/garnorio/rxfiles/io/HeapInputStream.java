package com.garnorio.rxfiles.io;

import java.io.ByteArrayInputStream;
import java.nio.channels.SeekableByteChannel;

/**
 * An in-memory stream over a region of a byte array that can also be read as a channel.
 */
public class HeapInputStream extends ByteArrayInputStream {

	private final int offset;

	public HeapInputStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
		this.offset = offset;
	}

	/**
	 * A new channel over the whole region, independent of this stream's position.
	 */
	public synchronized SeekableByteChannel getChannel() {
		return new HeapChannel(buf, offset, count - offset);
	}
}
