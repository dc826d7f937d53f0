/*
 * Walks the array from index 0; each call to next returns the element and then advances. remove
 * comes from Iterator's default and so throws UnsupportedOperationException.
 */
package com.elrorio.util.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of an array.
 */
public class ArrayIterator<T> implements Iterator<T> {

	public static <T> Iterator<T> fromArray(T[] array) {
		return new ArrayIterator<T>(array);
	}

	private final T[] array;
	private int index;

	public ArrayIterator(T[] array) {
		this.array = array;
	}

	@Override
	public boolean hasNext() {
		return index < array.length;
	}

	@Override
	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return array[index++];
	}
}
