/*
 * An RxJava 1 operator that writes every incoming node through a BDIO writer from the ScanContext
 * into one FileBackedOutputStream, then emits that buffer's ByteSource as a single item when the
 * upstream completes. The writer is opened in onStart, fed in onNext and closed in onCompleted
 * before the bytes are exposed. The buffer is shared with a subscription hook on the child, which
 * resets it and clears the reference when the child unsubscribes.
 */
package com.garnorio.scan.fsscanner.util;

import com.garnorio.bdio.Node;
import com.garnorio.bdio.io.BdioWriter;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.google.common.io.FileBackedOutputStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.internal.producers.SingleProducer;

/**
 * Subscribe to a stream of {@link Node} objects in order to write them to BDIO,
 * and produce a stream containing the resulting {@link ByteSource} objects.
 */
public final class OperatorBufferNodesToBdio implements Observable.Operator<ByteSource, Node> {
	/**
	 * 65536 bytes are kept in memory before FileBackedOutputStream spills to a temporary file.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	private final ScanContext context;

	public OperatorBufferNodesToBdio(ScanContext context) {
		this.context = Preconditions.checkNotNull(context);
	}

	@Override
	public Subscriber<? super Node> call(final Subscriber<? super ByteSource> child) {
		// Each subscription gets its own buffer; the AtomicReference lets the unsubscribe hook
		// claim it exactly once.
		final AtomicReference<FileBackedOutputStream> buffer = new AtomicReference<>(
				new FileBackedOutputStream(BUFFER_SIZE));

		child.add(new Subscription() {
			@Override
			public void unsubscribe() {
				// getAndSet means only the first unsubscribe resets the buffer, and a later
				// isUnsubscribed sees null and reports true.
				FileBackedOutputStream currentBuffer = buffer.getAndSet(null);
				if (currentBuffer != null) {
					try {
						currentBuffer.reset();
					} catch (IOException e) {
						// Failures while discarding the buffer are ignored.
					}
				}
			}

			@Override
			public boolean isUnsubscribed() {
				return buffer.get() == null;
			}
		});

		// false keeps this subscriber's own subscription list instead of sharing the child's.
		return new Subscriber<Node>(child, false) {
			private BdioWriter writer;

			@Override
			public void onStart() {
				try {
					// onStart runs before any onNext, so the writer exists by the time nodes
					// arrive; if it cannot be created, the error goes to the child.
					writer = context.newWriter(buffer.get());
				} catch (IOException e) {
					unsubscribe();
					child.onError(e);
				}
			}

			@Override
			public void onNext(Node node) {
				try {
					writer.write(node);
				} catch (IOException e) {
					unsubscribe();
					child.onError(e);
				}
			}

			@Override
			public void onCompleted() {
				try {
					writer.close();
					// The writer is closed first so that all BDIO output is in the buffer before
					// the ByteSource is handed out; SingleProducer emits it once the child
					// requests.
					child.setProducer(new SingleProducer<>(child, buffer.get().asByteSource()));
				} catch (IOException e) {
					child.onError(e);
				}
			}

			@Override
			public void onError(Throwable e) {
				child.onError(e);
			}
		};
	}
}
