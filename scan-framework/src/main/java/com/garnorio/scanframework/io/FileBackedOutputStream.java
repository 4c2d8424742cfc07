/*
 * Collects written bytes in a heap buffer until a write would push the total past threshold, then
 * copies the buffer into a temporary file and sends all later writes there. asByteSource reads
 * back whichever store holds the data at the time it is opened. reset closes the current stream,
 * deletes any file and returns to an empty in-memory buffer. Writes, reset and opening a read all
 * lock on the stream instance.
 */
package com.garnorio.scanframework.io;

import com.garnorio.rxfiles.io.HeapOutputStream;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

public class FileBackedOutputStream extends OutputStream {

	public static abstract class TemporaryFileFactory {

		public File get() throws IOException {
			// A null suffix or directory makes File.createTempFile use ".tmp" and the system
			// temporary directory.
			return File.createTempFile(prefix(), suffix(), directory());
		}

		protected abstract String prefix();

		protected String suffix() {
			return null; // default
		}

		protected File directory() {
			return null; // default of JVM
		}
	}

	private static final TemporaryFileFactory DEFAULT_TEMP_FILE_FACTORY = new TemporaryFileFactory() {
		@Override
		protected String prefix() {
			return FileBackedOutputStream.class.getSimpleName();
		}
	};

	private class FileBackedByteSource extends ByteSource {

		@Override
		public InputStream openStream() throws IOException {
			synchronized (FileBackedOutputStream.this) {
				if (file != null)
					return new FileInputStream(file);
				return memory.getInputStream();
			}
		}

	}

	private final TemporaryFileFactory tempFileFactory;
	private final ByteSource byteSource;
	@GuardedBy("this")
	private OutputStream out;
	private final int threshold;
	@Nullable
	private HeapOutputStream memory = new HeapOutputStream(8192);
	@Nullable
	private File file;

	public FileBackedOutputStream(int threshold, boolean resetOnFinalize) {
		this(threshold, resetOnFinalize, DEFAULT_TEMP_FILE_FACTORY);
	}

	public FileBackedOutputStream(int threshold, boolean resetOnFinalize, TemporaryFileFactory tempFileFactory) {
		// Passing true throws IllegalArgumentException.
		Preconditions.checkArgument(!resetOnFinalize, "must not reset on finalize");
		this.byteSource = new FileBackedByteSource();
		this.threshold = threshold;
		this.tempFileFactory = Preconditions.checkNotNull(tempFileFactory);
		out = memory;
	}

	@GuardedBy("this")
	private void ensureCapacity(int len) throws IOException {
		// The spill happens before the write that would exceed threshold: with threshold 8192,
		// 8000 bytes buffered and a 200-byte write, 8200 > 8192, so the 8000 bytes go to the file
		// first and the 200 follow. A write reaching exactly threshold stays in memory. Once file
		// is set, this check is skipped until reset.
		if (file == null && memory.size() + len > threshold) { // not yet
																// transferred
																// to file
			File temp = tempFileFactory.get();
			// The file is still removed at JVM exit if reset never runs.
			temp.deleteOnExit();
			FileOutputStream transfer = new FileOutputStream(temp);
			memory.writeTo(transfer);
			transfer.flush();
			out = transfer;
			file = temp;
			// A null memory tells reset to build a new buffer.
			memory = null;
		}
	}

	/**
	 * Resets the state of this {@link FileBackedOutputStream} to be considered
	 * the same as a newly constructed {@link FileBackedOutputStream}. If a
	 * temporary file was written, the file should be deleted if possible.
	 */
	public synchronized void reset() throws IOException {
		try {
			// The finally block restores the empty in-memory state even when closing throws.
			close();
		} finally {
			if (memory != null)
				memory.reset();
			else
				memory = new HeapOutputStream(); // TODO 8192?
			out = memory;
			if (file != null) {
				try {
					file.delete();
				} finally {
					file = null;
				}
			}
		}
	}

	public ByteSource asByteSource() {
		return byteSource;
	}

	@Override
	public synchronized void write(int b) throws IOException {
		ensureCapacity(1);
		out.write(b);
	}

	@Override
	public synchronized void write(byte[] b) throws IOException {
		// Routing through the three-argument write keeps the threshold check in one place.
		write(b, 0, b.length);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		ensureCapacity(len);
		out.write(b, off, len);
	}

	@Override
	public synchronized void flush() throws IOException {
		out.flush();
	}

	@Override
	public synchronized void close() throws IOException {
		out.close();
	}

}
