package com.elrorio.util.collect;

import java.util.Iterator;

/**
 * Iterator over the values of an {@link ObjectRingBuffer}, oldest first.
 */
class RingBufferIterator<T> extends RingCursor implements Iterator<T> {

	private final T[] elements;

	RingBufferIterator(T[] elements, int writeIndex, boolean wrapped) {
		super(elements.length, writeIndex, wrapped);
		this.elements = elements;
	}

	@Override
	public T next() {
		// hasNext and the walk order come from RingCursor. This class only maps an index to its
		// element.
		return elements[nextIndex()];
	}
}
