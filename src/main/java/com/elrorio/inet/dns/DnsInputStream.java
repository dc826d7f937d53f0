package com.elrorio.inet.dns;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the fields of a DNS message (RFC 1035 section 4): numbers in network byte order, character strings and
 * domain names, whose compression pointers may point anywhere in the whole message.
 */
public class DnsInputStream extends ByteArrayInputStream {

    /**
     * Compression pointers are taken as indexes into message, so message must start at the DNS
     * header.
     */
    public DnsInputStream(byte[] message, int offset, int length) {
        super(message, offset, length);
    }

    /** Reads one unsigned byte. */
    public int readByte() throws IOException {
        int value = read();
        if (value < 0)
            throw new EOFException();
        return value;
    }

    /** Reads an unsigned 16-bit number. */
    public int readShort() throws IOException {
        // Big-endian: bytes 0x01 0x02 give 258.
        return readByte() << 8 | readByte();
    }

    /** Reads a 32-bit number. */
    public int readInt() throws IOException {
        // Signed: four 0xFF bytes give -1, not 4294967295.
        return readShort() << 16 | readShort();
    }

    /** Reads a character-string (a length byte and that many bytes); null when the stream holds no more. */
    public String readString() throws IOException {
        // An empty stream gives null; a length byte larger than the bytes that remain throws
        // EOFException.
        if (available() == 0)
            return null;
        int length = readByte();
        // The sub-stream from readData starts at the string's first byte, so its pos is the offset
        // into buf.
        return new String(buf, readData(length).pos, length, StandardCharsets.ISO_8859_1);
    }

    /** Reads a domain name: labels up to the root label or to a pointer to the rest of the name. */
    public String readDomainName() throws IOException {
        int start = pos;
        StringBuilder name = new StringBuilder();
        for (int length = readByte(); length != 0; length = readByte()) {
            if (name.length() > 0)
                name.append('.');
            if ((length & 0xC0) == 0xC0) {
                // Both top bits set mark a pointer, whose offset is the low 14 bits; 0xC0 0x0C
                // points to offset 12.
                int offset = (length & 0x3F) << 8 | readByte();
                // Only positions before this name's start are followed, so each hop moves backward
                // and pointer loops cannot occur.
                if (offset >= start)
                    throw new IOException("Domain name pointer does not point to a prior position");
                return name.append(new DnsInputStream(buf, offset, buf.length - offset).readDomainName()).toString();
            }
            name.append(new String(buf, readData(length).pos, length, StandardCharsets.ISO_8859_1));
        }
        return name.toString();
    }

    /** Returns a stream over the next length bytes, which this stream skips. */
    public DnsInputStream readData(int length) throws IOException {
        // Checked first so a short message throws EOFException rather than yielding a sub-stream
        // past its end.
        if (available() < length)
            throw new EOFException();
        DnsInputStream data = new DnsInputStream(buf, pos, length);
        pos += length;
        return data;
    }
}
