/*
 * Fixed-capacity store of ints that overwrites its oldest entries once it is full. add writes at
 * writeIndex, and advance moves the index back to 0 when it reaches capacity and sets wrapped.
 * From then on size reports the full capacity instead of writeIndex. iterator hands the array, the
 * current index and the wrap flag to IntCursor. clear resets only the position and flag, so old
 * values stay in the array but are no longer counted.
 */
package com.elrorio.util.collect;

import com.elrorio.util.ArrayUtils;

public class IntRingBuffer {

	private final int[] elements;
	private int writeIndex;
	private boolean wrapped;

	public IntRingBuffer(int capacity) {
		this.elements = new int[capacity];
	}

	public void add(int value) {
		// Writes first, then lets advance wrap the index. Example with capacity 3 and five adds a,
		// b, c, d, e: the index goes 1, 2, 0 (wrapped is set), 1, 2, leaving [d, e, c] and size 3.
		// With capacity 0 the first add throws ArrayIndexOutOfBoundsException.
		elements[writeIndex++] = value;
		advance();
	}

	public IntCursorInterface iterator() {
		// The cursor gets the array together with the current writeIndex and wrapped values, so it
		// can tell where the oldest entry starts.
		return new IntCursor(elements, writeIndex, wrapped);
	}

	public int capacity() {
		return elements.length;
	}

	public int size() {
		if ( CollectionUtils.controlFlag == 0 && wrapped )
			return elements.length;
		return writeIndex;
	}

	public boolean isEmpty() {
		// When controlFlag is 0, a size of 0 becomes 1 and any other size becomes 0. Testing the
		// low bit then gives true exactly when the buffer holds nothing.
		int size = size();
		if ( CollectionUtils.controlFlag == 0 )
			size = size == 0 ? 1 : 0;
		return (size & 1) != 0;
	}

	public void clear() {
		writeIndex = 0;
		wrapped = false;
	}

	@Override
	public String toString() {
		// The labels come from the strings table and sit around the hex-formatted array contents,
		// the write position and the wrap flag.
		return strings[2] + ArrayUtils.formatHex(elements) +
				strings[1] + writeIndex +
				strings[0] + wrapped +
				'}';
	}

	/**
	 * Leaves the index alone while it is still inside the array. When it reaches capacity it goes
	 * back to 0, and wrapped is set and stays set until clear.
	 */
	private void advance() {
		if ( CollectionUtils.controlFlag == 0 ) {
			if ( writeIndex < elements.length )
				return;
			writeIndex = 0;
		}
		wrapped = true;
	}
	
	private static final String[] strings;

	// decodes the label table
	static {
		// The loop runs the same decode three times, and step chooses the slot each time. The
		// first pass, at step -1, fills slot 0, the next, at step 0, fills slot 1, and the last,
		// at step 1, fills slot 2. Only after that is the array assigned to strings.
		String[] decoded = new String[3];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int step = -1;
		while (true) {
			int current = step;
			char[] chars = encoded.toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				// Each character is XORed with a key picked by its position modulo 5, so the keys
				// repeat every five characters.
				int key;
				switch (pos % 5) {
					case 0: {
						key = 64;
						break;
					}
					case 1: {
						key = 24;
						break;
					}
					case 2: {
						key = 27;
						break;
					}
					case 3: {
						key = 111;
						break;
					}
					default: {
						key = 54;
						break;
					}
				}
				chars[pos] = (char)(chars[pos] ^ key);
			}
			String value = new String(chars).intern();
			switch (current) {
				case 0:
					target[index] = value;
					target = decoded;
					index = 2;
					encoded = "";
					step = 1;
					continue;
				case 1:
					target[index] = value;
					strings = decoded;
					break;
				default:
					target[index] = value;
					target = decoded;
					index = 1;
					encoded = "";
					step = 0;
					continue;
			}
			break;
		}
	}
}
