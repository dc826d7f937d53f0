package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;
import java.io.Serializable;

/** A resource record of a DNS response (RFC 1035 section 4.1.3): its owner name and its decoded data. */
public abstract class DnsRecord implements Serializable {

    static boolean earlyExit;

    private String recordName;

    /** Decodes the record's data from a stream over its RDATA. */
    protected abstract void decode(DnsInputStream in) throws IOException;

    /** The domain name that owns the record. */
    public String getRecordName() {
        return recordName;
    }

    /** Reads one resource record; null for a type that this package does not decode, which is skipped. */
    public static DnsRecord read(DnsInputStream in) throws IOException {
        // Fixed field order: owner name, type, class, 32-bit TTL, then RDLENGTH and RDATA. Class
        // and TTL are read past.
        String name = in.readDomainName();
        int type = in.readShort();
        in.readShort();
        in.readInt();
        // RDATA becomes its own stream before the type is looked at. An unknown type is therefore
        // still skipped whole, and the next record starts at the right byte.
        DnsInputStream data = in.readData(in.readShort());
        DnsRecord record;
        switch (type) {
            // Type codes: 1 A, 5 CNAME, 11 WKS, 15 MX, 16 TXT.
            case 1:
                record = new Address();
                break;
            case 5:
                record = new CanonicalName();
                break;
            case 11:
                record = new WellKnownServices();
                break;
            case 15:
                record = new MailExchanger();
                break;
            case 16:
                record = new Text();
                break;
            default:
                return null;
        }
        record.recordName = name;
        record.decode(data);
        return record;
    }
}
