/*
 * Adapts an Enumeration to the Iterator interface: hasNext forwards to hasMoreElements and next to
 * nextElement, so the iterator holds no state of its own beyond the enumeration. Removal is
 * refused. asIterable instead passes the raw enumeration to EnumerationIterable.
 */
package com.elrorio.util.collect;

import com.elrorio.util.EnumerationIterable;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adaptor that allows an {@link java.util.Enumeration} to be interpreted as an {@link java.util.Iterator}.
 */
public class EnumerationIterator<T> implements Iterator<T> {

	public static <T> Iterator<T> fromEnumeration(Enumeration<T> enumeration) {
		return new EnumerationIterator<T>(enumeration);
	}

	public static <T> Iterable<T> asIterable(Enumeration enumeration) {
		return new EnumerationIterable(enumeration);
	}

	private final Enumeration<T> enumeration;

	public EnumerationIterator(Enumeration<T> enumeration) {
		this.enumeration = enumeration;
	}

	@Override
	public boolean hasNext() {
		return enumeration.hasMoreElements();
	}

	@Override
	public T next() {
		return enumeration.nextElement();
	}

	@Override
	public void remove() {
		// An Enumeration has no way to delete elements, so remove always throws
		// UnsupportedOperationException with the prebuilt message.
		throw new UnsupportedOperationException(message);
	}

	private static final String message;

	// decodes the message
	static {
		// Builds the message once, at class load. Each character is XORed with a key picked by its
		// position modulo 5, so the keys repeat every five characters. The result is interned.
		char[] chars = "".toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
				case 0: {
					key = 18;
					break;
				}
				case 1: {
					key = 117;
					break;
				}
				case 2: {
					key = 83;
					break;
				}
				case 3: {
					key = 23;
					break;
				}
				default: {
					key = 102;
					break;
				}
			}
			chars[pos] = (char)(chars[pos] ^ key);
		}
		message = new String(chars).intern();
	}
}
