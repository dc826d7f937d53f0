package com.elrorio.util.collect;

import com.elrorio.util.transform.ListSink;

import java.util.List;

/**
 * Collects the values given to it as a {@link com.elrorio.util.transform.Sink}.
 */
public class Accumulator<T> extends ListSink<T> {

	public static <T> Accumulator<T> create() {
		return new Accumulator<T>();
	}

	public List<T> getValues() {
		// The accumulator itself is the list, so values added later show in the returned list.
		return this;
	}
}
