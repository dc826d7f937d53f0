package com.elrorio.util.collect;

/**
 * Cursor over the values of an {@link IntRingBuffer}, oldest first.
 */
class IntCursor extends RingCursor implements IntCursorInterface {

	private final int[] elements;

	IntCursor(int[] elements, int writeIndex, boolean wrapped) {
		super(elements.length, writeIndex, wrapped);
		this.elements = elements;
	}

	@Override
	public int next() {
		// Unboxed: iterating allocates no Integer per value.
		return elements[nextIndex()];
	}
}
