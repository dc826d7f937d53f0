/*
 * Ordered, growable header list that copies the given array, so later adds leave the caller's
 * array untouched.
 */
package com.elrorio.inet.http.protocol.messages;

import com.elrorio.util.Checks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Headers of an HTTP message, in their order.
 */
public class Headers {

    private final List<Header> headers;

    public Headers(Header... headers) {
        Checks.checkNotNull(headers);
        this.headers = new ArrayList<Header>(Arrays.asList(headers));
    }

    public synchronized void add(Header header) {
        Checks.checkNotNull(header);
        headers.add(header);
    }

    /**
     * Synchronized with add, so the returned array is a snapshot that later adds do not change.
     */
    public synchronized Header[] toArray() {
        return headers.toArray(new Header[headers.size()]);
    }
}
