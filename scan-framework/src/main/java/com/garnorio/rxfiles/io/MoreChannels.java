package com.garnorio.rxfiles.io;

import com.google.common.primitives.Ints;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public final class MoreChannels {

	private MoreChannels() {
		// hide the default ctor
	}

	/**
	 * Shows bytes offset..offset+length of channel as a channel starting at 0; positions are
	 * shifted by offset, and closing the slice closes the underlying channel.
	 */
	public static SeekableByteChannel slice(SeekableByteChannel channel, long offset, long length) {
		return new SeekableByteChannel() {

			private long len = length;

			@Override
			public boolean isOpen() {
				return channel.isOpen();
			}

			@Override
			public void close() throws IOException {
				channel.close();
			}

			@Override
			public int write(ByteBuffer src) throws IOException {
				// A position before the slice start is moved to the start before any transfer.
				if (channel.position() < offset) {
					channel.position(offset);
				}

				// the slice starts at the buffer's position, so its limit is relative to it
				int limit = Math.min(src.remaining(), this.remaining());

				// Transfer is capped by the bytes left in the slice, e.g. offset 10, len 5,
				// position 12 leaves 3.
				int write = channel.write((ByteBuffer) src.slice().limit(limit));

				// Only the sliced view advanced, so the caller's buffer is moved forward by hand
				// to match.
				if (write > 0) {
					src.position(src.position() + write);
				}

				return write;
			}

			@Override
			public SeekableByteChannel truncate(long size) throws IOException {
				// Growing past the original length truncates the underlying channel at offset +
				// size; otherwise only the slice's own length shrinks.
				if (size > length) {
					channel.truncate(size + offset);
				} else {
					this.len = size;
				}

				return this;
			}

			private int remaining() throws IOException {
				return Ints.saturatedCast(offset + this.len - channel.position());
			}

			@Override
			public long size() throws IOException {
				// A slice running past the end of the underlying channel reports the bytes after offset.
				return Math.min(this.len, Math.max(0, channel.size() - offset));
			}

			@Override
			public int read(ByteBuffer dst) throws IOException {
				if (channel.position() < offset) {
					channel.position(offset);
				}

				// No bytes left in the slice is its end of stream.
				if (this.remaining() <= 0) {
					return -1;
				}

				// the slice starts at the buffer's position, so its limit is relative to it
				int limit = Math.min(dst.remaining(), this.remaining());

				int read = channel.read((ByteBuffer) dst.slice().limit(limit));

				if (read > 0) {
					dst.position(dst.position() + read);
				}

				return read;
			}

			@Override
			public SeekableByteChannel position(long newPosition) throws IOException {
				channel.position(offset + newPosition);
				return this;
			}

			@Override
			public long position() throws IOException {
				return channel.position() - offset;
			}
		};
	}

}
