/*
 * Adapts file-system paths into scan resources. toResource wraps each path as a FastPath and
 * builds a PathResource whose attribute view and byte source both refer to that path. Basic
 * attributes are fetched lazily, through a supplier that runs each time the view's attributes are
 * read, and a failed read surfaces as IllegalStateException. Content reads and time updates go
 * through the real path from getRealPath, while attribute reads go through the FastPath.
 */
package com.garnorio.scanframework;

import com.garnorio.rxfiles.io.FastPath;
import com.garnorio.rxfiles.io.PathByteSource;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

import rx.functions.Func1;

final class PathResource extends Resource {

	/**
	 * Returns a mapping function, so a stream of paths can be turned into resources one by one.
	 */
	static Func1<Path, Resource> toResource() {

		return new Func1<Path, Resource>() {

			@Override
			public Resource call(Path path) {

				return new PathResource(FastPath.asFastPath(path));
			}

		};
	}

	private static final class PathResourceAttributeView extends ResourceAttributeView implements
			BasicFileAttributeView {

		private final FastPath path;

		private PathResourceAttributeView(FastPath path) {

			super(path.toUri(), new Supplier<BasicFileAttributes>() {

				@Override
				public BasicFileAttributes get() {

					try {
						return path.readAttributes(BasicFileAttributes.class);
					} catch (IOException e) {
						// The IOException stays the cause, so ResourceAttributeView.readAttributes
						// can still find a NoSuchFileException root cause and return missing-file
						// attributes instead of failing.
						throw new IllegalStateException("failed to produce basic file attributes for path: " + path, e);
					}
				}

			});

			this.path = Preconditions.checkNotNull(path);
		}

		@Override
		public void setTimes(FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime)
				throws IOException {

			/*
			 * Use the real path so that the times are set through the true
			 * underlying provider.
			 */
			Files.getFileAttributeView(path.getRealPath(), BasicFileAttributeView.class).setTimes(lastModifiedTime,
					lastAccessTime, createTime);
		}
	}

	private final FastPath path;
	private final ByteSource content;

	private PathResource(FastPath path) {

		super(new PathResourceAttributeView(path));

		this.path = Preconditions.checkNotNull(path);

		/*
		 * Pass the real path (from the desired provider) to the byte source.
		 */
		this.content = PathByteSource.create(path.getRealPath());
	}

	/**
	 * Resource.attributes sends ResourceFileAttributes requests to the view and every other type
	 * here.
	 */
	@Override
	protected <A extends BasicFileAttributes> A readAttributes(Class<A> type) throws IOException {

		return path.readAttributes(type);
	}

	@Override
	public ByteSource content() {

		return content;
	}

}
