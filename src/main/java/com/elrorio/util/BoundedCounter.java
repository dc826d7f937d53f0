/*
 * Holds a long value inside a min..max range fixed at construction and steps it up or down under
 * synchronization, optionally wrapping to the opposite bound. Message strings for the checks and
 * for toString are built once in the static block and read by position. Construction passes max
 * and min to Checks.checkAtLeast and then resets the value to min. equals and hashCode look only
 * at the bounds, not at the value or the wrap setting.
 */
package com.elrorio.util;

import java.io.Serializable;

public class BoundedCounter implements Serializable {

    private long min;
    private long max;
    private long value;
    private boolean wrap;
    /**
     * Seven entries filled by the static block. Entries 0 and 1 are the increment and decrement
     * check messages, entry 2 is the constructor check message, and entries 3 to 6 are the
     * toString fragments.
     */
    private static final String[] strings;
    static {
        // decodes the message strings
        String[] decoded = new String[7];
        // Each pass stores into decoded[index]. Because step starts at -1, the default case fills
        // slot 0, cases 0 to 5 then fill slots 1 to 6, and case 5 leaves the loop.
        int index = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            // Each character is XORed with a key chosen by its position modulo 5, so the key
            // sequence repeats every five characters.
            for (int i = 0; chars.length > i; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 28;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 4;
                        break;
                    default:
                        key = 80;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            String value = new String(chars).intern();
            switch (current) {
                case 0:
                    decoded[index] = value;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    decoded[index] = value;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    decoded[index] = value;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    decoded[index] = value;
                    index = 5;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    decoded[index] = value;
                    index = 6;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    decoded[index] = value;
                    break;
                default:
                    decoded[index] = value;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
        strings = decoded;
    }
    
    public BoundedCounter(long min, long max, boolean wrap) {
        Checks.checkAtLeast(max, min, strings[2]);
        this.min = min;
        this.max = max;
        // reset reads only min, so a new counter always starts at its lower bound, even though
        // wrap is assigned afterwards.
        reset();
        this.wrap = wrap;
    }

    /**
     * Copies the bounds and wrap but not the current value, so the copy starts at min.
     */
    public BoundedCounter(BoundedCounter copyFrom) {
        this(copyFrom.min, copyFrom.max, copyFrom.wrap);
    }

    public long getMin() {
        return this.min;
    }

    public long getMax() {
        return this.max;
    }

    public boolean isWrap() {
        return this.wrap;
    }

    public synchronized long getValue() {
        return this.value;
    }

    public synchronized boolean isAtMax() {
        // Returns true whenever wrap is set. Otherwise, with Config.flag zero, it is true only
        // while value differs from max, and increment requires this to be true before stepping.
        return this.wrap || Config.flag == 0 && this.value != this.max;
    }

    public synchronized boolean isAtMin() {
        return this.wrap || Config.flag == 0 && this.value != this.min;
    }

    public synchronized void increment() {
        Checks.checkState(isAtMax(), strings[0]);
        this.value += 1L;

        // With Config.flag zero and bounds 0..2 with wrap, value 2 becomes 3, which equals max+1,
        // so it is set back to 0.
        if (Config.flag == 0 ? this.wrap && this.value == this.max + 1L : !this.wrap) {
            this.value = this.min;
        }
    }

    public synchronized void decrement() {
        Checks.checkState(isAtMin(), strings[1]);
        this.value -= 1L;

        // With Config.flag zero and min 0 with wrap, value 0 becomes -1, which equals min-1, so it
        // moves to max.
        if (Config.flag == 0 ? this.wrap && this.value == this.min - 1L : !this.wrap) {
            this.value = this.max;
        }
    }

    public synchronized void reset() {
        this.value = this.min;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Counters with equal bounds are equal whatever their value or wrap setting, which keeps
        // equals consistent with hashCode.
        return o != null && getClass() == o.getClass() && this.min == ((BoundedCounter) o).min && this.max == ((BoundedCounter) o).max;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its high and low halves, and the min part is
        // weighted by 29.
        return 29 * (int) (this.min ^ (this.min >>> 32)) + (int) (this.max ^ (this.max >>> 32));
    }

    @Override
    public String toString() {
        // Interleaves the decoded fragments with the fields and closes with a brace.
        return strings[4] + min + strings[5] + max + strings[3] + value + strings[6] + wrap + '}';
    }

}
