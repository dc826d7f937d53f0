package com.elrorio.util;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * A position in a list: {@link #next()} steps forward, {@link #seek(int)} jumps, {@link #current()} is the element there.
 */
public class ListCursor<T> {

    private final List<T> items;
    private int position;

    public ListCursor(List<T> items) {
        Checks.checkNotNull(items);
        this.items = items;
        reset();
    }

    /** Moves before the first element. */
    public void reset() {
        position = -1;
    }

    public boolean hasNext() {
        return position + 1 < items.size();
    }

    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return items.get(++position);
    }

    public void seek(int index) {
        position = index;
    }

    /** Returns the element at the position; throws {@link IndexOutOfBoundsException} if there is none. */
    public T current() {
        return items.get(position);
    }
}
