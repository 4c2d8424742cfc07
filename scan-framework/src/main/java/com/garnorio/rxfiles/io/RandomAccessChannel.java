/*
 * Offers methods named like those of RandomAccessFile, working on a SeekableByteChannel. Position
 * is the channel's own: each read advances it, seek moves it, and close closes the channel.
 */
package com.garnorio.rxfiles.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

public class RandomAccessChannel implements Closeable {

	/**
	 * Opens the file read-only, so the returned channel cannot be written.
	 */
	public static SeekableByteChannel readFile(File file) throws IOException {
		return Files.newByteChannel(file.toPath(), StandardOpenOption.READ);
	}

	private final SeekableByteChannel bytes;

	public RandomAccessChannel(SeekableByteChannel bytes, String mode) {
		this.bytes = Objects.requireNonNull(bytes);
	}

	@Override
	public void close() throws IOException {
		bytes.close();
	}

	public long getFilePointer() throws IOException {
		return bytes.position();
	}

	public void seek(long pos) throws IOException {
		bytes.position(pos);
	}

	public long length() throws IOException {
		return bytes.size();
	}

	/**
	 * Makes one channel read of at most len bytes and returns its count, which may be 0, or -1 at
	 * end of stream; it does not loop to fill the range.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		return bytes.read(ByteBuffer.wrap(b, off, len));
	}

	public int read() throws IOException {
		// readByte's -1 at the end would read as 255, so the end is checked first.
		return bytes.position() < bytes.size() ? readByte() & 255 : -1; // suppress sign extension
	}

	/**
	 * Loops until the single byte arrives, since a channel read may return 0; at end of stream it
	 * returns (byte) -1.
	 */
	public byte readByte() throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(1);
		while (buffer.hasRemaining()) {
			if (bytes.read(buffer) == -1) {
				return -1;
			}
		}

		return buffer.get(0);
	}

	/**
	 * Decodes four bytes big-endian, the ByteBuffer default; for example, bytes 00 00 01 02 give
	 * 258. Returns -1 if the stream ends before four bytes arrive.
	 */
	public int readInt() throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		while (buffer.hasRemaining()) {
			if (bytes.read(buffer) == -1) {
				return -1;
			}
		}

		return buffer.getInt(0);
	}

	/**
	 * Fills the whole array or throws EOFException; on that exception the bytes read so far stay
	 * in b and the position has moved past them.
	 */
	public void readFully(byte[] b) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(b);
		while (buffer.hasRemaining()) {
			if (bytes.read(buffer) == -1) {
				throw new EOFException();
			}
		}
	}

	/**
	 * Clamps the target to the channel size; for example, at position 90 of 100, skipBytes(30)
	 * moves to 100 and returns 10. A zero or negative count skips nothing and returns 0.
	 */
	public int skipBytes(int skip) throws IOException {
		long skipped = 0;
		if (skip > 0) {
			long cur = bytes.position();
			long pos = Math.min(cur + skip, bytes.size());

			skipped = bytes.position(pos).position() - cur;
		}
		return (int) Math.min(skipped, Integer.MAX_VALUE);
	}

}
