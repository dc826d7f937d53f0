/*
 * Holds the target name of a CNAME record, read from its data as one domain name; toString prints
 * it after the owner name.
 */
package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/** A CNAME record: the canonical name of an alias. */
public class CanonicalName extends DnsRecord {

    private String canonicalName;

    @Override
    protected void decode(DnsInputStream in) throws IOException {
        canonicalName = in.readDomainName();
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    @Override
    public String toString() {
        return getRecordName() + " CNAME " + canonicalName;
    }
}
