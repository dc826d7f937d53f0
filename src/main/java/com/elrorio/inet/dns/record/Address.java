/*
 * Decodes an A record's four data bytes into an IPv4 address. getInetAddress hands it out as an
 * InetAddress, and toString prints it in dotted form after the owner name.
 */
package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** An A record: a host's IPv4 address. */
public class Address extends DnsRecord {

    private final byte[] address = new byte[4];

    @Override
    protected void decode(DnsInputStream in) throws IOException {
        // The bytes are read in network order, highest first; each int from readByte is cut back
        // to a byte.
        for (int i = 0; i < address.length; i++)
            address[i] = (byte) in.readByte();
    }

    public InetAddress getInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    @Override
    public String toString() {
        // The & 0xFF turns Java's signed bytes back into 0 to 255, so byte -64 prints as 192.
        return getRecordName() + " A " + (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF)
                + "." + (address[3] & 0xFF);
    }
}
