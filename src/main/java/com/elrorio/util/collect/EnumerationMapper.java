package com.elrorio.util.collect;

import com.elrorio.util.transform.Transform;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Maps the values of an {@link Enumeration} or {@link Iterator} with a {@link Transform}.
 */
public class EnumerationMapper {

	public static <T, R> Iterator<R> map(Enumeration<T> enumeration, Transform<? super T, ? extends R> transform) {
		// The Enumeration is wrapped as an Iterator, so both overloads share one mapping path.
		return map(EnumerationIterator.fromEnumeration(enumeration), transform);
	}

	public static <T, R> Iterator<R> map(Iterator<? extends T> iterator, Transform<? super T, ? extends R> transform) {
		// The wildcards let a Transform over a supertype map an iterator of a subtype.
		return TransformingIterator.wrap(iterator, transform);
	}

	private EnumerationMapper() {
	}
}
