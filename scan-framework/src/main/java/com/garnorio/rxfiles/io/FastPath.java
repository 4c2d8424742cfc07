package com.garnorio.rxfiles.io;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A path that remembers its basic attributes once read, so a walk and the scan that follows it
 * stat each file only once. Path operations are answered by the real path; file operations must
 * go through {@link #getRealPath()}, since the file system providers only accept their own paths.
 */
public final class FastPath implements Path {

	private static final Function<Path, FastPath> TO_FAST_PATH = new Function<Path, FastPath>() {
		@Override
		public FastPath apply(Path path) {
			return asFastPath(path);
		}
	};

	private final Path path;
	private volatile BasicFileAttributes followed;
	private volatile BasicFileAttributes notFollowed;

	private FastPath(Path path) {
		this.path = Preconditions.checkNotNull(path);
	}

	/**
	 * Returns the given path itself when it is already a fast path.
	 */
	public static FastPath asFastPath(Path path) {
		return path instanceof FastPath ? (FastPath) path : new FastPath(path);
	}

	public static Function<Path, FastPath> toFastPath() {
		return TO_FAST_PATH;
	}

	public Path getRealPath() {
		return path;
	}

	/**
	 * Basic attributes are cached per link option; a path that is no link gets both entries from
	 * one read. Other attribute types are always read afresh.
	 */
	public <A extends BasicFileAttributes> A readAttributes(Class<A> type, LinkOption... options) throws IOException {
		if (type != BasicFileAttributes.class) {
			return Files.readAttributes(path, type, options);
		}
		boolean follow = !Arrays.asList(options).contains(LinkOption.NOFOLLOW_LINKS);
		BasicFileAttributes attributes = follow ? followed : notFollowed;
		if (attributes == null) {
			attributes = Files.readAttributes(path, BasicFileAttributes.class, options);
			if (follow) {
				followed = attributes;
			} else {
				notFollowed = attributes;
				if (!attributes.isSymbolicLink()) {
					followed = attributes;
				}
			}
		}
		return type.cast(attributes);
	}

	/**
	 * Whether both paths locate the same file; paths that cannot be compared on disk fall back to
	 * plain equality.
	 */
	public boolean isSame(FastPath other) {
		try {
			return Files.isSameFile(path, other.path);
		} catch (IOException e) {
			return path.equals(other.path);
		}
	}

	private static Path real(Path other) {
		return other instanceof FastPath ? ((FastPath) other).path : other;
	}

	@Override
	public FileSystem getFileSystem() {
		return path.getFileSystem();
	}

	@Override
	public boolean isAbsolute() {
		return path.isAbsolute();
	}

	@Override
	public Path getRoot() {
		return path.getRoot();
	}

	@Override
	public Path getFileName() {
		return path.getFileName();
	}

	@Override
	public Path getParent() {
		return path.getParent();
	}

	@Override
	public int getNameCount() {
		return path.getNameCount();
	}

	@Override
	public Path getName(int index) {
		return path.getName(index);
	}

	@Override
	public Path subpath(int beginIndex, int endIndex) {
		return path.subpath(beginIndex, endIndex);
	}

	@Override
	public boolean startsWith(Path other) {
		return path.startsWith(real(other));
	}

	@Override
	public boolean startsWith(String other) {
		return path.startsWith(other);
	}

	@Override
	public boolean endsWith(Path other) {
		return path.endsWith(real(other));
	}

	@Override
	public boolean endsWith(String other) {
		return path.endsWith(other);
	}

	@Override
	public Path normalize() {
		return path.normalize();
	}

	@Override
	public Path resolve(Path other) {
		return path.resolve(real(other));
	}

	@Override
	public Path resolve(String other) {
		return path.resolve(other);
	}

	@Override
	public Path resolveSibling(Path other) {
		return path.resolveSibling(real(other));
	}

	@Override
	public Path resolveSibling(String other) {
		return path.resolveSibling(other);
	}

	@Override
	public Path relativize(Path other) {
		return path.relativize(real(other));
	}

	@Override
	public URI toUri() {
		return path.toUri();
	}

	@Override
	public Path toAbsolutePath() {
		return path.toAbsolutePath();
	}

	@Override
	public Path toRealPath(LinkOption... options) throws IOException {
		return path.toRealPath(options);
	}

	@Override
	public File toFile() {
		return path.toFile();
	}

	@Override
	public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers)
			throws IOException {
		return path.register(watcher, events, modifiers);
	}

	@Override
	public WatchKey register(WatchService watcher, WatchEvent.Kind<?>... events) throws IOException {
		return path.register(watcher, events);
	}

	@Override
	public Iterator<Path> iterator() {
		return path.iterator();
	}

	@Override
	public int compareTo(Path other) {
		return path.compareTo(real(other));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FastPath && path.equals(((FastPath) other).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
