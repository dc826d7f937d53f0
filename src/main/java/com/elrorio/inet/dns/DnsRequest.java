package com.elrorio.inet.dns;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A standard query (RFC 1035 section 4.1) for the records of one type of a domain name, sent to a name server. */
public class DnsRequest {

    private static final int DNS_PORT = 53;
    private static final int RECURSION_DESIRED = 0x0100;
    private static final int CLASS_INTERNET = 1;

    private final String nameserver;
    private final int port;
    private final String name;
    private int recordType = 1;
    private int timeout = 10000;

    /** @param nameserver the name server's host, with ":port" when it does not listen on port 53 */
    public DnsRequest(String nameserver, String name) {
        // Only a single colon after the first character marks a port: "host:5353" gives port 5353.
        // A name with several colons, such as an IPv6 literal, stays whole on port 53. A
        // non-numeric port throws NumberFormatException.
        int colon = nameserver.lastIndexOf(':');
        boolean hasPort = colon > 0 && nameserver.indexOf(':') == colon;
        this.nameserver = hasPort ? nameserver.substring(0, colon) : nameserver;
        this.port = hasPort ? Integer.parseInt(nameserver.substring(colon + 1)) : DNS_PORT;
        this.name = name;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    String getNameserver() {
        return nameserver;
    }

    int getPort() {
        return port;
    }

    int getTimeout() {
        return timeout;
    }

    /** The query message with the given id. */
    byte[] encode(int id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(id);
        // A query (QR 0, opcode 0) with only recursion desired set.
        out.writeShort(RECURSION_DESIRED);
        // One question, and no answer, authority or additional records.
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        for (String label : name.split("\\.")) {
            // Empty labels are skipped, so a trailing dot or ".." never writes a zero length byte
            // that would end the name early.
            if (label.isEmpty())
                continue;
            out.writeByte(label.length());
            out.write(label.getBytes(StandardCharsets.ISO_8859_1));
        }
        // The zero-length root label ends the name.
        out.writeByte(0);
        out.writeShort(recordType);
        out.writeShort(CLASS_INTERNET);
        return bytes.toByteArray();
    }
}
