package com.elrorio.util.collect;

/**
 * Cursor over the values of a {@link LongRingBuffer}, oldest first.
 */
class LongCursor extends RingCursor implements LongCursorInterface {

	private final long[] elements;

	LongCursor(long[] elements, int writeIndex, boolean wrapped) {
		super(elements.length, writeIndex, wrapped);
		this.elements = elements;
	}

	@Override
	public long next() {
		// Unboxed: iterating allocates no Long per value.
		return elements[nextIndex()];
	}
}
