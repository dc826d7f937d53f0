/*
 * Holds two values, possibly of different types, in public fields that setters can also change,
 * with equals and hashCode computed from both members. The static factories and constructors only
 * assign the two references.
 */
package com.elrorio.util;

/**
 * Simple doublet class, allowing for a comparison of two items
 */
@SuppressWarnings({"HardCodedStringLiteral", "ObjectEquality"})
public final class Pair<F,S>
{
    public static <F, S> Pair<F, S> of(final F a, final S b)
    {
        return new Pair<F, S>(a, b);
    }

    // Both members hold the same reference f.
    public static <F> Pair<F, F> ofSame(final F f)
    {
        return of(f, f);
    }

    public Pair(final F a, final S b)
    {
        //noinspection AssignmentToCollectionOrArrayFieldFromParameter
        first = a;
        //noinspection AssignmentToCollectionOrArrayFieldFromParameter
        second = b;
    }

    // Leaves both members null, which equals and hashCode accept.
    public Pair() { this(null, null); }

    public F getFirst() { return first; }

    public void setFirst(final F f) { first = f; }

    public S getSecond() { return second; }

    public void setSecond(final S s) { second = s; }

    @Override
    public boolean equals(final Object obj)
    {
        if(obj == this)
        {
            return true;
        }

        if((obj == null) || (getClass() != obj.getClass()))
        {
            return false;
        }

        final Pair that = (Pair)obj;

        // Two null members count as equal, and a null against a non-null does not; the same rule
        // applies to second below.
        if(first != null ? !first.equals(that.first) : that.first != null)
        {
            return false;
        }

        //noinspection RedundantIfStatement
        if(second != null ? !second.equals(that.second) : that.second != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // A null member adds 0. For example, if first hashes to 1 and second to 2 the result is
        // 31*1+2 = 33, while the swapped pair gives 63, so order matters.
        int result = (first == null ? 0 : first.hashCode());

        result = 31 * result + (second == null ? 0 : second.hashCode());

        return result;
    }

    @Override
    public String toString()
    {
        // Surrounds the members with two parts from TO_STRING_PARTS and a closing '}'.
        return TO_STRING_PARTS[1] + first + TO_STRING_PARTS[0] + second + '}';
    }

    // Restores a string constant stored in encoded form
    private static String decode(final String s)
    {
        // Each char is XORed with a key picked by its index modulo 5, and the result is interned.
        char[] chars = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] TO_STRING_PARTS = { decode(""), decode("") };

    /**
     * First member of the pair
     */
    public F first;

    /**
     * Second member of the pair
     */
    public S second;
}
