/*
 * Hands out long positions from one BoundedCounter built over start..end. nextLow and nextHigh
 * both read the same shared value before stepping it, so mixing them moves the same position.
 * Equality, hashing and toString delegate to that counter.
 */
package com.elrorio.util;

import java.io.Serializable;

public class RangeCursor
        implements Serializable
{
    public RangeCursor(final long start,
                       final long end)
    {
        super();

        range = new BoundedCounter(start, end, true);
    }

    @SuppressWarnings({ "CopyConstructorMissesField" })
    public RangeCursor(final RangeCursor range)
    {
        // Copies only the bounds, because a fresh counter is created and the source's current
        // position is not carried over.
        this(range.getStart(), range.getEnd());
    }

    public long getStart()
    {
        return range.getMin();
    }

    public long getEnd()
    {
        return range.getMax();
    }

    /**
     * Synchronized so the read and the increment form one step against other calls on this cursor;
     * it returns the value from before the step.
     */
    public synchronized long nextLow()
    {
        long result = range.getValue();

        range.increment();

        return result;
    }

    /**
     * Same as nextLow but steps the shared value down.
     */
    public synchronized long nextHigh()
    {
        long result = range.getValue();

        range.decrement();

        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj)
        {
            return true;
        }
        if(obj == null || !getClass().equals(obj.getClass()))
        {
            return false;
        }

        final RangeCursor that = (RangeCursor)obj;

        //noinspection RedundantIfStatement
        if(!range.equals(that.range))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return range.hashCode();
    }

    @Override
    public String toString()
    {
        return range.toString();
    }

    private BoundedCounter range;
}
