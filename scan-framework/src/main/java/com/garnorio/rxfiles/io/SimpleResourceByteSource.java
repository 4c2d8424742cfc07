/*
 * Adapts any ByteSource into a ResourceByteSource. Streams come straight from the wrapped source,
 * and openChannel looks for a seekable channel behind it. It unwraps one ForwardingByteSource
 * layer, then uses the channel of a resource or path source. Failing those, it opens a stream and
 * takes the channel of a file or heap stream.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

public class SimpleResourceByteSource extends ResourceByteSource {

	private final ByteSource bytes;

	/**
	 * Protected; ResourceByteSource.create builds these and returns an existing ResourceByteSource
	 * instead of wrapping it.
	 */
	protected SimpleResourceByteSource(ByteSource bytes) {
		this.bytes = Preconditions.checkNotNull(bytes);
	}

	@Override
	public InputStream openStream() throws IOException {
		return bytes.openStream();
	}

	@Override
	public SeekableByteChannel openChannel() throws IOException {
		// Only one forwarding layer is removed, so a forwarder over another forwarder falls
		// through to the stream branch.
		ByteSource bytes = this.bytes;
		if (bytes instanceof ForwardingByteSource) {
			bytes = ((ForwardingByteSource) bytes).delegate();
		}
		if (bytes instanceof ResourceByteSource) {
			return ((ResourceByteSource) bytes).openChannel();
		} else if (bytes instanceof PathByteSource) {
			return ((PathByteSource) bytes).openChannel();
		} else {
			InputStream stream = openStream();
			// For a FileInputStream, the returned channel shares the stream's file and position.
			if (stream instanceof FileInputStream) {
				return ((FileInputStream) stream).getChannel();
			} else if (stream instanceof HeapInputStream) {
				return ((HeapInputStream) stream).getChannel();
			} else {
				// Any other stream is closed before the IOException leaves, so a failed attempt
				// holds no open stream.
				try {
					throw new IOException("failed to open channel from: " + bytes + "/" + stream);
				} finally {
					stream.close();
				}
			}
		}
	}

}
