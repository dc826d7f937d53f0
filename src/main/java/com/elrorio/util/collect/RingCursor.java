package com.elrorio.util.collect;

import java.util.NoSuchElementException;

/**
 * Walks the filled slots of a ring buffer from the oldest to the newest.
 */
abstract class RingCursor {

	private final int capacity;
	private int index;
	private int remaining;

	/**
	 * Wrapped: start at writeIndex, the oldest slot, and visit all capacity slots. Otherwise visit
	 * slots 0 to writeIndex - 1.
	 */
	RingCursor(int capacity, int writeIndex, boolean wrapped) {
		this.capacity = capacity;
		this.index = wrapped ? writeIndex : 0;
		this.remaining = wrapped ? capacity : writeIndex;
	}

	public boolean hasNext() {
		return remaining > 0;
	}

	int nextIndex() {
		if (remaining == 0)
			throw new NoSuchElementException();
		remaining--;
		int current = index;
		// Capacity 4, writeIndex 1, wrapped: the indices come out as 1, 2, 3, 0.
		index = (index + 1) % capacity;
		return current;
	}
}
