/*
 * Adapts an iterator lazily, mapping each value pulled from the source through the transform at
 * the moment next is called. hasNext and remove pass straight to the source, so exhaustion and
 * removal support are whatever the source iterator provides.
 */
package com.elrorio.util.collect;

import com.elrorio.util.transform.Transform;

import java.util.Iterator;

/**
 * Returns the values of a source iterator mapped by a {@link Transform}.
 */
public class TransformingIterator<T, R> implements Iterator<R> {

	public static <T, R> Iterator<R> wrap(Iterator<? extends T> source, Transform<? super T, ? extends R> transform) {
		return new TransformingIterator<T, R>(source, transform);
	}

	private final Iterator<? extends T> source;
	private final Transform<? super T, ? extends R> transform;

	public TransformingIterator(Iterator<? extends T> source, Transform<? super T, ? extends R> transform) {
		this.source = source;
		this.transform = transform;
	}

	@Override
	public boolean hasNext() {
		return source.hasNext();
	}

	@Override
	public R next() {
		// Nothing is cached or looked ahead: each call consumes exactly one source value and
		// applies the transform once to it.
		return transform.apply(source.next());
	}

	@Override
	public void remove() {
		source.remove();
	}
}
