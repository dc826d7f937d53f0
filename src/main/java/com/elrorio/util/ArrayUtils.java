package com.elrorio.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/** Generic array utilities.*/
public class ArrayUtils {

    private static final String[] labels;

    // decodes the stored texts
    static {
        String[] encoded = { "", "", "" };
        int[] key = { 86, 75, 18, 117, 76 };
        labels = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ key[i % 5]);
            }
            labels[n] = new String(chars).intern();
        }
    }

    private ArrayUtils() {}

    /**
     * <p>Checks if is not <code>null</code> and not empty.</p>
     *
     * @param <T> the generic type
     * @param array the array
     * @return <code><b>true</b></code>, if not null and not empty
     */
    public static <T> boolean isNotEmpty(final T[] array) {
        return array != null && array.length > 0;
    }

    public static <T> boolean isNotEmpty(final byte[] array) {
        return array != null && array.length > 0;
    }

    public static <T> boolean isNotEmpty(final short[] array) {
        return array != null && array.length > 0;
    }

    public static <T> boolean isNotEmpty(final char[] array) {
        return array != null && array.length > 0;
    }

    public static <T> boolean isNotEmpty(final int[] array) {
        return array != null && array.length > 0;
    }

    public static <T> boolean isNotEmpty(final long[] array) {
        return array != null && array.length > 0;
    }

    /**
     * Reverses an array (the end element is the start and vice versa).<br>
     * NOTE: Even though the content of the array is indeed reversed
     * we return a <b>copy</b> of the original array. The original array
     * stays <b>intact</b>.
     *
     * @param <T> the generic type
     * @param array the array
     * @return the reversed array
     */
    @SafeVarargs
    static public <T> T[] reverse(final T... array) {
        final T[] dest = array.clone();
        for (int i = 0; i < dest.length; ++i) {
            dest[i] = array[array.length - i -1];
        }
        return dest;
    }

    /**
     * <p>Sort array.</p>
     *
     * @param <T> the generic type
     * @param array the array
     * @return the array
     */
    static public <T> T[] sort(final T[] array) {
        Arrays.sort(array);
        return array;
    }

    /**
     * <p>Sort array.</p>
     *
     * @param <T> the generic type
     * @param array the array
     * @param comp the Comparator
     * @return the array
     */
    static public <T> T[] sort(final T[] array, final Comparator<T> comp) {
        Arrays.sort(array, comp);
        return array;
    }

    /**
     * <p>Fill array elements.</p>
     *
     * @param array the array
     * @param fromIndex the initial index
     * @param size the size
     * @param val the value
     * @return the array
     */
    static public byte[] fill(final byte[] array, final int fromIndex, final int size, final byte val) {
        for (int i = fromIndex, size2 = fromIndex+size; i < size2; array[i++] = val);
        return array;
    }

    /**
     * <p>Fill array elements.</p>
     *
     * @param array the array
     * @param val the value
     * @return the array
     */
    static public byte[] fill(final byte[] array, final byte val) {
        return fill(array, 0, array.length, val);
    }

    /**
     * <p>Contains.</p>
     *
     * @param <T> the generic type
     * @param array the array
     * @param item the item
     * @return true, if successful
     */
    static public <T> boolean contains(final T[] array, final T item) {
        for (T arrayItem : array) {
            if (arrayItem == null) { continue; }
            if (arrayItem.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Contains.</p>
     *
     * @param array the array
     * @param item the item
     * @return true, if successful
     */
    static public boolean contains(final byte[] array, final byte item) {
        for (byte arrayItem : array) {
            if (arrayItem == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Contains.</p>
     *
     * @param array the array
     * @param item the item
     * @return true, if successful
     */
    static public boolean contains(final short[] array, final short item) {
        for (short arrayItem : array) {
            if (arrayItem == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Contains.</p>
     *
     * @param array the array
     * @param i the item
     * @return <b>true<b>, if found
     */
    static public boolean contains(final int[] array, final int i) {
        for (int arrayItem : array) {
            if (arrayItem == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Contains.</p>
     *
     * @param array the array
     * @param l the item
     * @return <b>true<b>, if found
     */
    static public boolean contains(final long[] array, final long l) {
        for (long arrayItem : array) {
            if (arrayItem == l) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Copies part of an array (i.e., a range) or all of the array in one shot.</p>
     *
     * @param <T> the original array component type
     * @param <V> the destination array component type
     * @param src the source array
     * @param srcPos the starting src position
     * @param dest the destination array
     * @param destPos the starting dest position
     * @param length number of elements to copy
     * @return the array
     */
    static public <T, V> V[] copyRange(final T[] src, final int srcPos, final V[] dest, final int destPos, final int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
        return dest;
    }

    /**
     * <p>Copies part of an array (i.e., a range) or all of the array in one shot.</p>
     *
     * @param <T> the original array component type
     * @param <V> the destination array component type
     * @param src the source array
     * @param srcPos the starting src position
     * @param dest the destination array
     * @return the array
     */
    static public <T, V> V[] copyFrom(final T[] src, final int srcPos, final V[] dest) {
        return copyRange(src, srcPos, dest, 0, dest.length);
    }

    /**
     * <p>Copies an array in one shot.</p>
     *
     * @param <T> the original array component type
     * @param <V> the destination array component type
     * @param src the source array
     * @param dest the destination array
     * @return the array
     */
    static public <T, V> V[] copyAll(final T[] src, final V[] dest) {
        return copyFrom(src, 0, dest);
    }

    /**
     * Copies part of an array (i.e., a range) or all of the array in one shot.
     *
     * @param src the src
     * @param srcPos the src pos
     * @param dest the destination
     * @param destPos the dest pos
     * @param length number of elements to copy
     * @return the array
     */
    static public byte[] copyRange(final byte[] src, final int srcPos, final byte[] dest, final int destPos, final int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
        return dest;
    }

    /**
     * Copies part of an array (i.e., a range) or all of the array in one shot.
     *
     * @param src the src
     * @param srcPos the src pos
     * @param dest the destination
     * @return the array
     */
    static public byte[] copyFrom(final byte[] src, final int srcPos, final byte[] dest) {
        return copyRange(src, srcPos, dest, 0, dest.length);
    }

    /**
     * <p>Copies an array in one shot.</p>
     *
     * @param src the source array
     * @param dest the destination array
     * @return the array
     */
    static public byte[] copyAll(final byte[] src, final byte[] dest) {
        return copyFrom(src, 0, dest);
    }

    /**
     * <p>Copy range of.</p>
     *
     * @param buffer the buffer
     * @param start the start
     * @param end the end
     * @return the byte[]
     */
    static public byte[] copyOfRange(final byte[] buffer, final int start, final int end) {
        byte[] copy = new byte[end - start];
        copyRange(buffer, start, copy, 0, copy.length);
        return copy;
    }

    /**
     * <p>Concatenates a list of byte arrays into a single one.</p>
     *
     * @param arrays the byte arrays
     * @return the result byte array
     */
    static public byte[] concat(final byte[]... arrays) {
        int length = 0;
        for (byte[] b : arrays) {
            length += b.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] b : arrays) {
            System.arraycopy(b, 0, result, offset, b.length);
            offset += b.length;
        }
        return result;
    }

    /**
     * <p>Appends a byte to the end of a byte array.</p>
     *
     * @param src the source array.
     * @param val the byte
     * @return result
     */
    static public byte[] append(final byte[] src, final byte val) {
        byte[] dest = new byte[src.length + 1];
        copyRange(src, 0, dest, 0, src.length);
        dest[src.length] = val;
        return dest;
    }

    /**
     * <p>Checks if a byte array starts with a byte array starting at 0.</p>
     *
     * @param array the array
     * @param value the value
     * @return the boolean
     */
    static public boolean startsWith(final byte[] array, final byte[] value) {
        return startsWith(array, value, 0);
    }

    /**
     * <p>Checks if a byte array starts with a byte array starting at a particular position.</p>
     *
     * @param array the array
     * @param value the value
     * @param index the required index
     * @return true, if starts with
     */
    static public boolean startsWith(final byte[] array, final byte[] value, int index) {
        if (index < 0 || index > array.length-value.length) {return false;}
        int i=0;
        int c = value.length;
        while (--c >= 0)
            if (array[index++] != value[i++])
                return false;
        return true;
    }

    /**
     * <p>Ends with.</p>
     *
     * @param array the array
     * @param value the value
     * @param len the len
     * @return true, if successful
     */
    static public boolean endsWith(final byte[] array, final byte[] value, final int len) {
        return startsWith(array, value, len-value.length);
    }

    /**
     * <p>Ends with.</p>
     *
     * @param array the array
     * @param value the value
     * @return true, if successful
     */
    static public boolean endsWith(final byte[] array, final byte[] value) {
        return endsWith(array, value, array.length);
    }

    /**
     * <p>Returns the position of the byte.</p>
     *
     * @param array the array
     * @param value the value
     * @return the int
     */
    static public int indexOf(final byte[] array, final byte value) {
        return indexOf(array, value, 0);
    }

    /**
     * <p>Returns the position of the byte.</p>
     *
     * @param array the array
     * @param value the value
     * @param fromIndex the from index
     * @return the int
     */
    static public int indexOf(final byte[] array, final byte value, final int fromIndex) {
        return indexOf(array, value, fromIndex, array.length);
    }

    /**
     * <p>Returns the position of the byte.</p>
     *
     * @param array the array
     * @param value the value
     * @param fromIndex the from index
     * @param count the end index (exclusive)
     * @return the int
     */
    static public int indexOf(final byte[] array, final byte value, final int fromIndex, final int count) {
        for (int i = fromIndex; i <  count; ++i) {
            if (value == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * <p>Returns the position of the byte array.</p>
     *
     * @param array the array
     * @param value the value
     * @return the int
     */
    static public int indexOf(final byte[] array, final byte[] value) {
        return indexOf(array, value, 0);
    }

    /**
     * <p>Returns the position of the byte array.</p>
     *
     * @param array the array
     * @param value the value
     * @param fromIndex the from index
     * @return the int
     */
    static public int indexOf(final byte[] array, final byte[] value, final int fromIndex) {
        return indexOf(array, value, fromIndex, array.length);
    }

    /**
     * <p>Returns the position of the byte array.</p>
     *
     * @param array the array
     * @param value the value
     * @param fromIndex the from index
     * @param toIndex the to index
     * @return the int
     */
    static public int indexOf(final byte[] array, final byte[] value, final int fromIndex, final int toIndex) {
        for (int i = fromIndex; i < toIndex; ++i) {
            if (array[i] == value[0]) {
                int j = 1;
                i++;
                while (j < value.length && i < toIndex && array[i] == value[j]) {
                    j++;
                    i++;
                }
                if (j == value.length && i <= toIndex) {
                    return i - j;
                }
                // go back to the start of the partial match so the search resumes right after it
                i -= j;
            }
        }
        return -1;
    }

    /**
     * <p>Last index of.</p>
     *
     * @param array the array
     * @param value the value
     * @return the int
     */
    static public int lastIndexOf(final byte[] array, final byte value) {
        return lastIndexOf(array, value, 0);
    }

    /**
     * <p>Last index of.</p>
     *
     * @param array the array
     * @param value the value
     * @param fromIndex the lowest index to search
     * @return the int
     */
    static public int lastIndexOf(final byte[] array, final byte value, final int fromIndex) {
        for (int i = array.length-1; i >= fromIndex; --i) {
            if (value == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * <p>Returns the tail of a byte array starting at the offset specified.</p>
     *
     * @param array the byte array
     * @param offset the offset
     * @return the tail
     */
    static public byte[] tail(final byte[] array, final int offset) {
        return slice(array, offset, array.length);
    }

    /**
     * <p>Returns a slice of a byte array starting at the offset specified
     * up until end is reached.</p>
     *
     * @param array the byte array
     * @param offset the offset
     * @param end the end
     * @return the slice
     */
    static public byte[] slice(final byte[] array, final int offset, final int end) {
        byte[] result = new byte[end - offset];
        copyRange(array, offset, result, 0, result.length);
        return result;
    }

    /**
     * <p>Splits a byte array at a given delimiter byte array.</p>
     *
     * @param array the array to split
     * @param value the marker to split the array on
     * @return the resulting array of bytes
     */
    static public byte[][] split(final byte[] array, final byte[] value) {
        List<byte[]> result = new LinkedList<byte[]>();
        int pos = 0;
        int i = 0;
        while (pos < array.length && (i = indexOf(array, value, pos)) != -1) {
            result.add(slice(array, pos, i));
            pos = i + value.length;
        }
        if (pos < array.length) {
            result.add(tail(array, pos));
        }
        return result.toArray(new byte[result.size()][]);
    }

    /**
     * <p>Prefix equals.</p>
     *
     * @param array the first array
     * @param value the second array
     * @param len the length to cmp
     * @return true, if successful
     */
    static public boolean prefixEquals(final byte[] array, final byte[] value, final int len) {
        if (array.length < len || value.length < len) {
            return false;
        }
        for (int i = 0; i < len; ++i) {
            if (array[i] != value[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Makes sure the two byte array regions match.</p>
     *
     * @param src the src
     * @param srcOffset the src offset
     * @param dest the dest
     * @param destOffset the dest offset
     * @param length number of bytes
     * @return true, if successful
     */
    static public boolean regionMatches(final byte[] src, final int srcOffset,
                                        final byte[] dest, final int destOffset, final int length) {
        // first make sure the array is big enough
        if (srcOffset >= src.length || ((src.length - srcOffset)) < length ||
                destOffset >= dest.length || ((dest.length - destOffset)) < length)     {
            return false;
        }
        for (int i=0; i < length; ++i) {
            if (src[i+srcOffset] != dest[i+destOffset]) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Format.</p>
     *
     * @param array the array
     * @return the string
     */
    static public String format(final Object [] array) {
        if (array == null) {
            return labels[2];
        }
        if (array.length == 0) {
            return labels[1];
        }
        final StringBuilder build = new StringBuilder();
        build.append('[');
        for (int i=0; i < array.length; ++i) {
            if (i > 0) {
                build.append(labels[0]);
            }
            build.append(String.valueOf(array[i]));
        }
        build.append(']');
        return build.toString();
    }

    /**
     * <p>Format hex.</p>
     *
     * @param array the array
     * @param len the len
     * @return the string
     */
    static public String formatHex(final byte[] array, final int len) {
        if (array == null) {
            return labels[2];
        }
        if (len == 0) {
            return labels[1];
        }
        final StringBuilder result = new StringBuilder();
        result.append('[');
        final int len2 = Math.min(array.length, len);
        for (int i = 0; i < len2; ++i) {
            if (i > 0) {
                result.append(labels[0]);
            }
            if ((array[i] & 0xff) < 0x10) {
                result.append('0');
            }
            result.append(Integer.toHexString(array[i] & 0xff));
        }
        result.append(']');
        return result.toString();
    }

    /**
     * <p>Format hex.</p>
     *
     * @param array the array
     * @return the string
     */
    static public String formatHex(final byte[] array) {
        return formatHex(array, array == null ? 0 : array.length);
    }

    /**
     * <p>Format hex.</p>
     *
     * @param array the array
     * @return the string
     */
    static public String formatHex(final long[] array) {
        if (array == null) {
            return labels[2];
        }
        if (array.length == 0) {
            return labels[1];
        }
        final StringBuilder result = new StringBuilder();
        result.append('[');
        for (int i = 0; i < array.length; ++i) {
            if (i > 0) {
                result.append(labels[0]);
            }
            if (array[i] < 0x10) {
                result.append('0');
            }
            result.append(Long.toHexString(array[i]));
        }
        result.append(']');
        return result.toString();
    }

    /**
     * <p>Format hex.</p>
     *
     * @param array the array
     * @return the string
     */
    static public String formatHex(final int[] array) {
        if (array == null) {
            return labels[2];
        }
        if (array.length == 0) {
            return labels[1];
        }
        final StringBuilder result = new StringBuilder();
        result.append('[');
        for (int i = 0; i < array.length; ++i) {
            if (i > 0) {
                result.append(labels[0]);
            }
            if (array[i] < 0x10) {
                result.append('0');
            }
            result.append(Integer.toHexString(array[i]));
        }
        result.append(']');
        return result.toString();
    }

}
