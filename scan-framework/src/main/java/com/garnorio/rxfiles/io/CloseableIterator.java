/*
 * Wraps an iterator together with a separate Closeable, so a caller can walk the elements and then
 * release the resource that produced them. from pairs an iterable's iterator with the iterable
 * itself as the closeable. map transforms elements lazily and keeps the same closeable. Closing
 * any mapped view therefore closes the shared source.
 */
package com.garnorio.rxfiles.io;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

public final class CloseableIterator<E> implements Closeable, Iterator<E>, Serializable {

	/**
	 * The type bound requires one object that is both Iterable and Closeable; iterator() is called
	 * once, here.
	 */
	public static <E, C extends Iterable<E> & Closeable> CloseableIterator<E> from(C closeableIterable) {
		return new CloseableIterator<>(closeableIterable.iterator(), closeableIterable);
	}

	private final Iterator<E> iterator;
	private final Closeable closeable;

	private CloseableIterator(Iterator<E> iterator, Closeable closeable) {
		this.iterator = Preconditions.checkNotNull(iterator);
		this.closeable = Preconditions.checkNotNull(closeable);
	}

	/**
	 * The result wraps a Guava transform view of the same iterator and holds the same closeable,
	 * so advancing or closing either one affects the other.
	 */
	public <R> CloseableIterator<R> map(Function<? super E, R> function) {
		return new CloseableIterator<>(Iterators.transform(iterator, function), closeable);
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public E next() {
		return iterator.next();
	}

	@Override
	public void remove() {
		iterator.remove();
	}

	@Override
	public void close() throws IOException {
		closeable.close();
	}

}
