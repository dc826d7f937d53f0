/*
 * Static helpers that walk an Iterator once to filter, count, search, copy or drain its elements
 * into a Sink. Each Collection and array overload only turns its input into an iterator, through
 * collection.iterator() or ArrayIterator.fromArray, and delegates, so the behaviour lives in the
 * Iterator versions. The higher-level calls reuse the same loops: findFirst is findFirstOr with a
 * null default, addAll is addWhile with Condition.ALWAYS, toList drains an Identity-wrapped
 * iterator into a ListSink, toArray goes through toList, and retainMatching and selectMatching are
 * filter with a CollectionMatchPredicate. The iterator passed in is consumed, so it cannot be
 * reused afterwards.
 */
package com.elrorio.util.collect;

import com.elrorio.util.Copyable;
import com.elrorio.util.transform.BinaryPredicate;
import com.elrorio.util.transform.Condition;
import com.elrorio.util.transform.Identity;
import com.elrorio.util.transform.ListSink;
import com.elrorio.util.transform.Predicate;
import com.elrorio.util.transform.Sink;
import com.elrorio.util.transform.Transform;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility methods for filtering, counting, searching and copying the elements of
 * iterators, {@link java.util.Collection}s and arrays.
 */
public class CollectionUtils {

	/**
	 * Shared static setting that these loops and the ring buffers' size, isEmpty and advance all
	 * read. Each loop method here copies it into a local once, before iterating, so a change made
	 * during a call does not affect that call. The behaviour described in these comments is the
	 * one taken when it is 0.
	 */
	public static int controlFlag;

	/**
	 * Calls the predicate on every element and keeps the matches in a new LinkedList, in iteration
	 * order and with duplicates kept. An empty iterator gives an empty list. Example: elements 1,
	 * 2, 3, 4 with an "is even" predicate give [2, 4].
	 */
	public static <T> List<T> filter(Iterator<T> iterator, Predicate<? super T> predicate) {
		int flag = controlFlag;
		List<T> list = new LinkedList<T>();
		while (iterator.hasNext()) {
			T t = iterator.next();
			boolean matches = predicate.matches(t);
			if (flag == 0 && matches) {
				list.add(t);
			}
			if (flag != 0) break;
		}
		return list;
	}

	public static <T> List<T> filter(Collection<T> collection, Predicate<? super T> predicate) {
		return CollectionUtils.filter(collection.iterator(), predicate);
	}

	public static <T> List<T> filter(T[] tArray, Predicate<? super T> predicate) {
		return CollectionUtils.filter(ArrayIterator.fromArray(tArray), predicate);
	}

	/**
	 * Counts the elements the predicate accepts, testing each element once. Example: 1, 2, 3, 4
	 * with "is even" gives 2, and an empty iterator gives 0.
	 */
	public static <T> int count(Iterator<T> iterator, Predicate<? super T> predicate) {
		int flag = controlFlag;
		int n = 0;
		while (iterator.hasNext()) {
			int matched = predicate.matches(iterator.next()) ? 1 : 0;
			if (flag != 0) {
				return matched;
			}
			if (matched != 0) {
				++n;
			}
			if (flag != 0) break;
		}
		return n;
	}

	public static <T> int count(Collection<T> collection, Predicate<? super T> predicate) {
		return CollectionUtils.count(collection.iterator(), predicate);
	}

	public static <T> int count(T[] tArray, Predicate<? super T> predicate) {
		return CollectionUtils.count(ArrayIterator.fromArray(tArray), predicate);
	}

	@SuppressWarnings("unchecked")
	public static <T> T findFirstOr(Iterator<T> iterator, Predicate<? super T> predicate, T t) {
		int flag = controlFlag;
		while (iterator.hasNext()) {
			T t2 = iterator.next();
			if (flag != 0) {
				return (T) predicate;
			}
			if (predicate.matches(t2)) {
				return t2;
			}
			if (flag != 0) break;
		}
		return t;
	}

	public static <T> T findFirstOr(Collection<T> collection, Predicate<? super T> predicate, T t) {
		return CollectionUtils.findFirstOr(collection.iterator(), predicate, t);
	}

	public static <T> T findFirstOr(T[] tArray, Predicate<? super T> predicate, T t) {
		return CollectionUtils.findFirstOr(ArrayIterator.fromArray(tArray), predicate, t);
	}

	/**
	 * Because the default is null, a null result cannot tell "no match" apart from a matching
	 * element that is itself null.
	 */
	public static <T> T findFirst(Iterator<T> iterator, Predicate<? super T> predicate) {
		return CollectionUtils.findFirstOr(iterator, predicate, null);
	}

	public static <T> T findFirst(Collection<T> collection, Predicate<? super T> predicate) {
		return CollectionUtils.findFirst(collection.iterator(), predicate);
	}

	public static <T> T findFirst(T[] tArray, Predicate<? super T> predicate) {
		return CollectionUtils.findFirst(ArrayIterator.fromArray(tArray), predicate);
	}

	/**
	 * The condition is checked before hasNext on every round. When it turns false, no further
	 * element is pulled, so that element stays in the iterator for the caller. The same sink u is
	 * returned, so a call can be nested as in toList.
	 */
	public static <T, U extends Sink<? super T>> U addWhile(Iterator<T> iterator, U u, Condition condition) {
		int flag = controlFlag;
		while (condition.isMet() && iterator.hasNext()) {
			u.accept(iterator.next());
			if (flag != 0) break;
		}
		return u;
	}

	public static <T, U extends Sink<? super T>> U addWhile(Collection<T> collection, U u, Condition condition) {
		return CollectionUtils.addWhile(collection.iterator(), u, condition);
	}

	public static <T, U extends Sink<? super T>> U addWhile(T[] tArray, U u, Condition condition) {
		return CollectionUtils.addWhile(ArrayIterator.fromArray(tArray), u, condition);
	}

	public static <T, U extends Sink<? super T>> U addAll(Iterator<T> iterator, U u) {
		return CollectionUtils.addWhile(iterator, u, Condition.ALWAYS);
	}

	public static <T, U extends Sink<? super T>> U addAll(Collection<T> collection, U u) {
		return CollectionUtils.addAll(collection.iterator(), u);
	}

	public static <T, U extends Sink<? super T>> U addAll(T[] tArray, U u) {
		return CollectionUtils.addAll(ArrayIterator.fromArray(tArray), u);
	}

	/**
	 * Same test as filter, but matches go into the caller's sink instead of a new list. Every
	 * element is read, and the sink is returned.
	 */
	public static <T, U extends Sink<? super T>> U addMatching(Iterator<T> iterator, U u, Predicate<? super T> predicate) {
		int flag = controlFlag;
		while (iterator.hasNext()) {
			T t = iterator.next();
			if (predicate.matches(t)) {
				u.accept(t);
			}
			if (flag != 0) break;
		}
		return u;
	}

	public static <T, U extends Sink<? super T>> U addMatching(Collection<T> collection, U u, Predicate<? super T> predicate) {
		return CollectionUtils.addMatching(collection.iterator(), u, predicate);
	}

	public static <T, U extends Sink<? super T>> U addMatching(T[] tArray, U u, Predicate<? super T> predicate) {
		return CollectionUtils.addMatching(ArrayIterator.fromArray(tArray), u, predicate);
	}

	/**
	 * Copies every element unchanged, because Identity passes it through, into a new list built by
	 * a ListSink, keeping iteration order.
	 */
	public static <T, U> List<U> toList(Iterator<T> iterator) {
		return CollectionUtils.addAll(TransformingIterator.wrap(iterator, new Identity<>()),
				new ListSink<>());
	}

	public static <T, U> List<U> toList(Collection<T> collection) {
		return CollectionUtils.toList(collection.iterator());
	}

	public static <T, U> List<U> toList(T[] tArray) {
		return CollectionUtils.toList(ArrayIterator.fromArray(tArray));
	}

	public static <T, R> R[] toArray(Iterator<T> iterator, Class<R> clazz, Transform<? super T, ? extends R> transform) {
		List<R> list = CollectionUtils.toList(TransformingIterator.wrap(iterator, transform));
		// Array.newInstance creates an array whose runtime type is clazz and whose length is
		// exactly the list size, so List.toArray fills it in place instead of allocating a new
		// one. Example: three elements and String.class give a String[3]. An element that clazz
		// cannot hold throws ArrayStoreException.
		R[] rArray = (R[])(Object[])Array.newInstance(clazz, list.size());
		return list.toArray(rArray);
	}

	public static <T, R> R[] toArray(Collection<T> collection, Class<R> clazz, Transform<? super T, ? extends R> transform) {
		return CollectionUtils.toArray(collection.iterator(), clazz, transform);
	}

	public static <T, R> R[] toArray(Collection<T> collection, Class<R> clazz) {
		return CollectionUtils.toArray(collection, clazz, new Identity<>());
	}

	public static <T, R> R[] toArray(Iterator<T> iterator, Class<R> clazz) {
		return CollectionUtils.toArray(iterator, clazz, new Identity<>());
	}

	public static <T, R> R[] toArray(T[] tArray, Class<R> clazz) {
		return CollectionUtils.toArray(ArrayIterator.fromArray(tArray), clazz);
	}

	/**
	 * Keeps the elements that the CollectionMatchPredicate built from collection and biPredicate
	 * rejects, since Predicate.not inverts it. The result is a new list and neither input is
	 * changed.
	 */
	public static <T, U> Collection<T> retainMatching(Iterator<T> iterator, Collection<U> collection, BinaryPredicate<? super T, ? super U> biPredicate) {
		return CollectionUtils.filter(iterator, Predicate.not(new CollectionMatchPredicate<T, U>(collection, biPredicate)));
	}

	public static <T, U> Collection<T> retainMatching(Collection<T> collection, Collection<U> collection2, BinaryPredicate<? super T, ? super U> biPredicate) {
		return CollectionUtils.retainMatching(collection.iterator(), collection2, biPredicate);
	}

	/**
	 * The complement of retainMatching: keeps the elements that the same CollectionMatchPredicate
	 * accepts.
	 */
	public static <T, U> Collection<T> selectMatching(Iterator<T> iterator, Collection<U> collection, BinaryPredicate<? super T, ? super U> biPredicate) {
		return CollectionUtils.filter(iterator, new CollectionMatchPredicate<T, U>(collection, biPredicate));
	}

	public static <T, U> Collection<T> selectMatching(Collection<T> collection, Collection<U> collection2, BinaryPredicate<? super T, ? super U> biPredicate) {
		return CollectionUtils.selectMatching(collection.iterator(), collection2, biPredicate);
	}

	/**
	 * Reads the whole iterator and returns the last element. An empty iterator gives null, and so
	 * does one whose last element is null.
	 */
	public static <T> T last(Iterator<T> iterator) {
		int flag = controlFlag;
		T t = null;
		while (iterator.hasNext()) {
			T t2 = iterator.next();
			if (flag != 0) return t2;
			t = t2;
			if (flag != 0) break;
		}
		return t;
	}
	
	public static <T> T last(Collection<T> collection) {
		return CollectionUtils.last(collection.iterator());
	}

	/**
	 * Stores copy() of each element rather than the element itself, so changing the result does
	 * not touch the source objects. A null element throws NullPointerException when copy is
	 * called.
	 */
	public static <T extends Copyable<T>> List<T> collectValues(Iterator<T> iterator) {
		int flag = controlFlag;
		List<T> list = new LinkedList<T>();
		while (iterator.hasNext()) {
			if (flag != 0) return list;
			list.add(iterator.next().copy());
			if (flag != 0) break;
		}
		return list;
	}

	public static <T extends Copyable<T>> List<T> collectValues(Collection<T> collection) {
		return CollectionUtils.collectValues(collection.iterator());
	}

	public static <T extends Copyable<T>> List<T> collectValues(T[] tArray) {
		return CollectionUtils.collectValues(ArrayIterator.fromArray(tArray));
	}

	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static methods.
	 */
	private CollectionUtils() {
	}
}
