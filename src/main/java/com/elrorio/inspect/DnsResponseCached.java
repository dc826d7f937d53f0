package com.elrorio.inspect;

import com.elrorio.inet.dns.DnsResponse;

import java.io.Serializable;
import java.util.Date;

/** A DNS response kept in the inspector's cache file, with the date it expires. */
class DnsResponseCached implements Serializable {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final DnsResponse response;
    private final Date date;

    DnsResponseCached(DnsResponse response, int days) {
        this.response = response;
        // days is widened to long before the multiply, so 30 days gives 2,592,000,000 ms, past the
        // int limit, without overflow.
        this.date = new Date(System.currentTimeMillis() + days * DAY_MILLIS);
    }

    /** The date the entry expires. */
    Date getDate() {
        return date;
    }

    DnsResponse getResponse() {
        return response;
    }
}
