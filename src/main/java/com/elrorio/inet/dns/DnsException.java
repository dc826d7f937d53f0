package com.elrorio.inet.dns;

/** A DNS query that failed: no answer from the name server, an error code in its response, or a malformed one. */
public class DnsException extends Exception {

    public DnsException(String message) {
        super(message);
    }
}
