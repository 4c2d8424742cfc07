/*
 * Reads a file system path as a ByteSource through java.nio Files and adds openChannel for
 * seekable access. Each call that opens, sizes or reads the file first rejects a directory with a
 * FileNotFoundException.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PathByteSource extends ByteSource {

	private final Path path;

	private PathByteSource(Path path) {
		this.path = Preconditions.checkNotNull(path);
	}

	/**
	 * Returns the base ByteSource type; ResourceByteSource.create(Path) wraps this result, and
	 * SimpleResourceByteSource recognises it to open a channel directly.
	 */
	public static ByteSource create(Path path) {
		return new PathByteSource(path);
	}

	@Override
	public String toString() {
		return "PathByteSource(" + path + ")";
	}

	@Override
	public InputStream openStream() throws IOException {
		checkNotDirectory();
		return Files.newInputStream(path);
	}

	public SeekableByteChannel openChannel() throws IOException {
		checkNotDirectory();
		return Files.newByteChannel(path);
	}

	@Override
	public long size() throws IOException {
		checkNotDirectory();
		return Files.size(path);
	}

	@Override
	public byte[] read() throws IOException {
		checkNotDirectory();
		return Files.readAllBytes(path);
	}

	/**
	 * Runs on each call, so it reflects the path at that moment; a path that does not exist passes
	 * this check and fails in the Files call that follows.
	 */
	private void checkNotDirectory() throws IOException {
		if (Files.isDirectory(path)) {
			throw new FileNotFoundException(path.toString() + " (Is a directory)");
		}
	}
}
