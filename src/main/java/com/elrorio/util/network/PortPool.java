/*
 * Hands out port numbers from an inclusive range and takes them back, tracking which ones are in
 * use in a BitSet where bit i stands for port minPort + i. allocate claims the lowest clear bit
 * and release clears one. The setters and setRange check the new bounds, then call resize, which
 * copies in-use ports that still fit into a fresh BitSet based on the new minimum. All public
 * methods except toString are synchronized on the instance, so range changes and allocations don't
 * interleave.
 */
package com.elrorio.util.network;

import com.elrorio.util.Checks;

import java.util.BitSet;

public class PortPool {

    // Static --------------------------------------------------------------------------------------

    public static final int MIN_PORT = 1;
    /**
     * These are the outer limits that every configured bound is checked against; 65535 is the
     * largest TCP/UDP port number.
     */
    public static final int MAX_PORT = 65535;


    // Instance ------------------------------------------------------------------------------------

    private int minPort;
    private int maxPort;
    /**
     * Bit indices are relative to the current minPort, so the bits are re-based by resize before
     * minPort ever changes.
     */
    private BitSet allocated;

    /**
     * <p>Creates a new <code>PortPool</code> instance.</p>
     *
     * @param min port min value
     * @param max port max value
     */
    public PortPool(int min, int max) {
        Checks.checkRange(min, MIN_PORT, MAX_PORT, strings[0]);
        Checks.checkRange(max, MIN_PORT, MAX_PORT, strings[0]);
        // max may equal min, giving a pool of exactly one port.
        Checks.checkAtLeast(max, min, strings[0]);

        this.minPort = min;
        this.maxPort = max;
        // The argument is only an initial capacity hint; BitSet grows as bits are set, so min ==
        // max (hint 0) still works.
        this.allocated = new BitSet(max - min);
    }

    /**
     * <p>Creates a new <code>PortPool</code> instance.</p>
     */
    public PortPool() {
        this(MIN_PORT, MAX_PORT);
    }


    // Public --------------------------------------------------------------------------------------

    /**
     * @return current min port value
     */
    public synchronized int getMinPort() {
        return minPort;
    }


    /**
     * @param min new min port value
     */
    public synchronized void setMinPort(int min) {
        Checks.checkRange(min, MIN_PORT, MAX_PORT, strings[1]);
        Checks.checkAtLeast(maxPort, min, strings[1]);

        // resize maps old indices with the current minPort field, so it must run before minPort is
        // overwritten; e.g. moving min from 1000 to 1005 turns allocated port 1007 from bit 7 into
        // bit 2 and drops port 1003.
        resize(min, maxPort);
        minPort = min;
    }


    /**
     * @return current max port value
     */
    public synchronized int getMaxPort() {
        return maxPort;
    }


    /**
     * @param max new max port value
     */
    public synchronized void setMaxPort(int max) {
        Checks.checkRange(max, MIN_PORT, MAX_PORT, strings[1]);
        Checks.checkAtLeast(max, minPort, strings[1]);

        // minPort is unchanged, so indices keep their meaning; resize only drops allocated ports
        // above the new max.
        resize(minPort, max);
        maxPort = max;
    }


    /**
     * @param min new min port value
     * @param max new max port value
     */
    public synchronized void setRange(int min, int max) {
        Checks.checkRange(min, MIN_PORT, MAX_PORT, strings[0]);
        Checks.checkRange(max, MIN_PORT, MAX_PORT, strings[0]);
        Checks.checkAtLeast(max, min, strings[0]);

        // As in setMinPort, resize must see the old minPort, so both fields are assigned after it.
        resize(min, max);
        minPort = min;
        maxPort = max;
    }


    /**
     * @return allocated port
     * @throws NetworkException in case of no more free ports
     */
    public synchronized int allocate() throws NetworkException {
        // Set bits stay within the range, so the first clear bit is at most the range size; e.g.
        // min 5000, max 5002 with bits 0 to 2 set gives 3 == 5002 - 5000 + 1 and the pool is
        // exhausted, while only bits 0 and 2 set gives 1, returned as port 5001.
        int result = allocated.nextClearBit(0);
        if (result == maxPort - minPort + 1)
            throw new NetworkException(strings[2]);

        allocated.set(result, true);
        return minPort + result;
    }


    /**
     * @param port port to release
     */
    public synchronized void release(int port) {
        // A port below minPort yields a negative index, which BitSet.set rejects with
        // IndexOutOfBoundsException.
        allocated.set(port - minPort, false);
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        return strings[4] + minPort + strings[5] + maxPort + strings[3] + allocated + '}';
    }

    // Private -------------------------------------------------------------------------------------

    private void resize(int min, int max) {
        BitSet newAllocated = new BitSet(max - min);
        // size() is the BitSet's bit capacity, which is at least the highest set bit plus one, so
        // every allocated port is visited.
        for (int i = 0, size = allocated.size(); i < size; i++) {
            if (!allocated.get(i))
                continue;

            // minPort still holds the old minimum here, which is what turns an old index back into
            // a real port.
            int value = minPort + i;
            if (min <= value && value <= max)
                newAllocated.set(value - min, true);
        }

        allocated = newAllocated;
    }

    /**
     * These hold the texts for the Checks messages, the exhausted-pool exception and toString; the
     * static block below fills them once at class initialization.
     */
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            // XOR-decodes each constant with a five-character key
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 123;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 102;
                        break;
                    default:
                        key = 73;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }
}
