package com.elrorio.util.collect;

/**
 * Iterates over long values without boxing them.
 */
public interface LongCursorInterface {

	boolean hasNext();

	/**
	 * Returns a primitive, so no boxing per value.
	 */
	long next();
}
