package com.elrorio.util.collect;

import com.elrorio.util.Checks;
import com.elrorio.util.transform.Predicate;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilterIterator<T> implements Iterator<T> {

    /**
     * Creates an iterator that only returns objects from a source iterator that match the given {@link Predicate}.
     */
    public static <T> Iterator<T> filter(Iterator<? extends T> source, Predicate<? super T> predicate) {
        return new FilterIterator<T>(source, predicate);
    }


    /**
     * Creates an iterator that only returns objects from a source collection that match the given {@link Predicate}.
     *
     * @see #filter(java.util.Iterator, com.elrorio.util.transform.Predicate)
     */
    public static <T> Iterator<T> filter(Collection<? extends T> collection, Predicate<? super T> predicate) {
        return filter(collection.iterator(), predicate);
    }


    /**
     * Creates an iterator that only returns objects from a source {@link Enumeration} that match the given {@link Predicate}.
     *
     * @see #filter(java.util.Iterator, com.elrorio.util.transform.Predicate)
     */
    public static <T> Iterator<T> filter(Enumeration<T> enumeration, Predicate<? super T> predicate) {
        return filter(EnumerationIterator.fromEnumeration(enumeration), predicate);
    }


    /**
     * Creates an iterator that only returns objects from a source array that match the given {@link Predicate}.
     */
    public static <T> Iterator<T> filter(T[] array, Predicate<? super T> predicate) {
        return filter(ArrayIterator.fromArray(array), predicate);
    }


    private final Iterator<? extends T> source;
    private final Predicate<? super T> predicate;

    private T nextValue;
    private boolean nextAvailable;
    private boolean canRemove;


    public FilterIterator(Iterator<? extends T> source, Predicate<? super T> predicate) {
        this.source = source;
        this.predicate = predicate;
    }


    @Override
    public boolean hasNext() {
        int flag = CollectionUtils.controlFlag;
        boolean next = nextAvailable;

        if (flag == 0) {
            if (!next) {
                next = fetchNext();

                if (flag != 0)
                    return next;

                if (!next)
                    return false;
            }

            next = true;
        }

        return next;
    }


    @Override
    public T next() {
        Object value = this;

        if (CollectionUtils.controlFlag == 0) {
            if (!hasNext())
                throw new NoSuchElementException();

            value = takeNextValue();
        }

        return (T) value;
    }


    @Override
    public void remove() {
        Checks.checkState(canRemove, "");

        source.remove();
        canRemove = false;
    }


    private T takeNextValue() {
        T value = nextValue;
        nextValue = null;

        nextAvailable = false;
        canRemove = true;

        return value;
    }


    private boolean fetchNext() {
        int flag = CollectionUtils.controlFlag;
        boolean next = source.hasNext();

        while (flag == 0 && next && flag == 0 && !nextAvailable) {
            nextValue = source.next();
            nextAvailable = predicate.matches(nextValue);

            if (flag != 0)
                break;

            next = source.hasNext();
        }

        if (flag == 0) {
            canRemove = false;

            if (!nextAvailable)
                nextValue = null;

            next = nextAvailable;
        } else {
            if (!next)
                canRemove = false;

            next = nextAvailable;
        }

        return next;
    }

}
