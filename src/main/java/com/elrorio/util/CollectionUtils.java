/*
 * Static helpers that build collections from varargs and copy collections into new mutable
 * instances, treating null input as empty. They also pair keys with values into insertion-ordered
 * maps, join collections or arrays, and sort lists in place. Most builders use LinkedList,
 * LinkedHashSet or LinkedHashMap so argument order is kept. The loops that test Config.flag stop
 * as soon as it is nonzero.
 */
package com.elrorio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Convenience methods to deal with {@link java.util.Collection} types.
 *
 */
public class CollectionUtils {

    @SafeVarargs
    public static <T> T[] arrayOf(T... a) {
        // Returns the varargs array itself: the one the compiler built at the call site, or the
        // array the caller passed.
        return a;
    }

    @SafeVarargs
    public static <T, U extends T> List<T> linkedListOf(U... a) {
        List<T> l = new LinkedList<T>();
        Collections.addAll(l, a);
        return l;
    }

    @SafeVarargs
    public static <U, T extends U> List<T> listOf(U... a) {
        List<T> l = new LinkedList<T>();
        for (U i : a) {
            if (Config.flag != 0) {
                break;
            }
            // Because of erasure this cast is not checked at runtime, so an element of the wrong
            // type fails only when it is later read as T.
            l.add((T) i);
        }
        return l;
    }

    @SafeVarargs
    public static <T, U extends T> Set<T> linkedHashSetOf(U... a) {
        Set<T> s = new LinkedHashSet<T>();
        Collections.addAll(s, a);
        return s;
    }

    @SafeVarargs
    public static <T, U extends T> Set<T> treeSetOf(U... a) {
        // TreeSet orders by natural ordering, so elements must be mutually Comparable or add
        // throws ClassCastException. Elements that compare equal are kept once.
        Set<T> s = new TreeSet<T>();
        Collections.addAll(s, a);
        return s;
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumSet<T> enumSetOf(Class<T> clazz, T... a) {
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection, so with
        // Config.flag zero and no values the class token is used with noneOf instead.
        return Config.flag != 0 || a.length > 0 ? EnumSet.copyOf(linkedListOf(a)) : EnumSet.noneOf(clazz);
    }

    public static <T> List<T> copyList(List<T> input) {
        // The copy is a new shallow instance. Changes to it do not affect the input, but the
        // elements themselves are shared.
        return input != null ? new ArrayList<T>(input) : new ArrayList<T>();
    }

    public static <T, U extends T> List<T> linkedCopyList(List<U> input) {
        return input != null ? new LinkedList<T>(input) : new LinkedList<T>();
    }

    public static <T> Set<T> copySet(Set<T> input) {
        return input != null ? new HashSet<T>(input) : new HashSet<T>();
    }

    public static <T> Set<T> linkedCopySet(Set<T> input) {
        return input != null ? new LinkedHashSet<T>(input) : new LinkedHashSet<T>();
    }

    public static <K, V> Map<K, V> copyMap(Map<K, V> input) {
        return input != null ? new HashMap<K, V>(input) : new HashMap<K, V>();
    }

    public static <K, V> Map<K, V> linkedCopyMap(Map<K, V> input) {
        return input != null ? new LinkedHashMap<K, V>(input) : new LinkedHashMap<K, V>();
    }

    /**
     * The loop runs over the keys. If values is shorter, it throws ArrayIndexOutOfBoundsException;
     * extra values are ignored. A repeated key overwrites the earlier value but keeps its first
     * position.
     */
    public static <K, V> Map<K, V> zipToMap(K[] keys, V[] values) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        for (int i = 0; Config.flag == 0 && i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    public static <K, V> Map<K, V> zipToMap(Collection<K> keys, Collection<V> values) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        Iterator<K> ki = keys.iterator();
        Iterator<V> vi = values.iterator();
        while (ki.hasNext()) {
            // Stops at the shorter input: keys {a,b,c} with values {1,2} give {a=1,b=2}.
            if (Config.flag != 0 || !vi.hasNext()) {
                break;
            }
    
            map.put(ki.next(), vi.next());
        }
        return map;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<K, V>... pairs) {
        Map<K, V> map = new LinkedHashMap<K, V>();
        for (Pair<K, V> pair : pairs) {
            // For a repeated key the last pair's value wins, while the key keeps the position of
            // its first occurrence.
            map.put(pair.first, pair.second);
        }
        return map;
    }

    @SafeVarargs
    public static <T> Collection<T> concat(Collection<? extends T>... collections) {
        Collection<T> all = new LinkedList<T>();
        for (Collection<? extends T> c : collections) {
            if (Config.flag != 0) {
                break;
            }
            all.addAll(c);
        }
        return all;
    }

    @SafeVarargs
    public static <T, U extends T> Collection<T> concatArrays(U[]... arrays) {
        List<T> all = new LinkedList<T>();
        for (U[] a : arrays) {
            if (Config.flag != 0) {
                break;
            }
            Collections.addAll(all, a);
        }
        return all;
    }

    @SafeVarargs
    public static <T> Collection<T> addAll(Collection<T> collection, T... ts) {
        // Modifies the given collection and returns that same instance for chaining.
        Collections.addAll(collection, ts);
        return collection;
    }

    public static <T extends Comparable<? super T>> List<T> sort(List<T> list) {
        // Sorts in place and returns the same list. The sortedList methods copy into a new
        // ArrayList first, so their input is left unchanged.
        Collections.sort(list);
        return list;
    }

    public static <T> List<T> sort(List<T> list, Comparator<? super T> cmp) {
        Collections.sort(list, cmp);
        return list;
    }

    public static <T extends Comparable<? super T>> List<T> sortedList(Collection<T> collection) {
        return sort(new ArrayList<T>(collection));
    }

    public static <T> List<T> sortedList(Collection<T> collection, Comparator<? super T> cmp) {
        return sort(new ArrayList<T>(collection), cmp);
    }

    private CollectionUtils() {
    }

}
