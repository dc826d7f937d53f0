/*
 * Describes a route to a destination endpoint with an optional source endpoint and a timeout in
 * milliseconds. Every constructor taking a Time converts it with toMillis, and the others funnel
 * into the first one, which requires a non-null destination and a timeout of at least zero. The
 * setters enforce the same rules. Equality and hashing depend on the destination alone, so routes
 * that differ only in source or timeout compare equal. The copy constructor builds fresh
 * TransportAddress copies so that later setter calls on the template's addresses do not reach the
 * copy. The strings used for messages and toString are filled by the static initializer at the
 * end.
 */
package com.elrorio.util.network;

import com.elrorio.util.Checks;
import com.elrorio.util.Time;

public class TransportRoute {

    private TransportAddress source;
    private TransportAddress destination;
    private long             timeout;

    /**
     * The source may stay null; strings[0] is the message passed to the timeout check.
     */
    public TransportRoute(TransportAddress source, TransportAddress destination, long timeout) {
        this.source = source;
        Checks.checkNotNull(destination);
        this.destination = destination;
        Checks.checkAtLeast(timeout, 0L, strings[0]);
        this.timeout = timeout;
    }

    public TransportRoute(TransportAddress source, TransportAddress destination, Time timeout) {
        this(source, destination, timeout.toMillis());
    }

    public TransportRoute(TransportAddress destination, long timeout) {
        this(null, destination, timeout);
    }

    public TransportRoute(TransportAddress destination, Time timeout) {
        this(destination, timeout.toMillis());
    }

    /**
     * A null source stays null, and both addresses are copied field by field rather than shared.
     */
    public TransportRoute(TransportRoute template) {
        this(template.source == null ? null : new TransportAddress(template.source),
             new TransportAddress(template.destination),
             template.timeout);
    }

    /**
     * Leaves destination null and timeout 0 until the setters run.
     */
    public TransportRoute() {
    }

    public TransportAddress getSource() {
        return source;
    }

    public void setSource(TransportAddress source) {
        this.source = source;
    }

    public TransportAddress getDestination() {
        return destination;
    }

    public void setDestination(TransportAddress destination) {
        Checks.checkNotNull(destination);
        this.destination = destination;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        Checks.checkAtLeast(timeout, 0L, strings[0]);
        this.timeout = timeout;
    }

    /**
     * Only the destination is compared, so differing sources or timeouts do not make routes
     * unequal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        TransportRoute that = (TransportRoute)o;
        return destination.equals(that.destination);
    }

    @Override public int hashCode() {
        // Stays consistent with equals, since TransportAddress hashes only the port of the
        // destination.
        return destination.hashCode();
    }

    @Override public String toString() {
        // Prints strings[3], the source, strings[1], the destination, strings[2] and then the
        // timeout.
        return strings[3] + source + strings[1] + destination + strings[2] + timeout + "";
    }

    
    private static final String[] strings;

    // decodes the string constants
    static {
        String[] values = new String[4];
        int index = 0;String encoded = "";int state = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();int length = chars.length;for (int pos = 0; pos < length;
                        pos++) {
                        char key;
                        switch (pos % 5) {
                            case 0:
                                key = '>';
                                break;
                            case 1:
                                key = ':';
                                break;
                            case 2:
                                key = 'p';
                                break;
                            case 3:
                                key = '}';
                                break;
                            default:
                                key = 'K';
                        }
                chars[pos] = (char)(chars[pos] ^ key);
            }
            String decoded = (new String(chars)).intern();
            switch (state) {
                case 0:
                    values[index] = decoded;
                    index = 2;
                    encoded = "";
                    state = 1;
                    break;
                case 1:
                    values[index] = decoded;
                    index = 3;
                    encoded = "";
                    state = 2;
                    break;
                case 2:
                    values[index] = decoded;
                    break decode;
                default:
                    values[index] = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
            }
        }
        strings = values;
    }
}
