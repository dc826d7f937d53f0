package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;

/** An MX record: a host that takes mail for the domain, with its preference (lower is preferred). */
public class MailExchanger extends DnsRecord {

    private int preference;
    private String mx;

    @Override
    protected void decode(DnsInputStream in) throws IOException {
        // RDATA is a 16-bit preference followed by the exchange host name, so these reads must
        // stay in this order.
        preference = in.readShort();
        mx = in.readDomainName();
    }

    public int getPreference() {
        return preference;
    }

    public String getMX() {
        return mx;
    }

    @Override
    public String toString() {
        return getRecordName() + " MX " + preference + " " + mx;
    }
}
