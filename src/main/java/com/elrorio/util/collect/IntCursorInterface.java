package com.elrorio.util.collect;

/**
 * Iterates over int values without boxing them.
 */
public interface IntCursorInterface {

	boolean hasNext();

	/**
	 * Returns a primitive, so no boxing per value.
	 */
	int next();
}
