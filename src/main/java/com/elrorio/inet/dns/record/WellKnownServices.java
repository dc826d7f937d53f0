/*
 * Decodes a DNS well-known-services record made of four address octets, a protocol number and a
 * trailing bitmap that takes all remaining input. Getters return the address as bytes or resolved
 * through InetAddress, along with the protocol and a copy of the bitmap. toString renders the
 * bitmap as a string of bit digits. Every loop checks the shared DnsRecord.earlyExit flag, and
 * toString may flip that flag when Message.flag is set, so one call changes how later records
 * decode and format.
 */
package com.elrorio.inet.dns.record;

import com.elrorio.inet.dns.DnsInputStream;
import com.elrorio.inet.sftp.protocol.messages.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class WellKnownServices extends DnsRecord {
    private static final String[] strings;
    /**
     * Octets are kept as ints exactly as readByte returned them; formatAddress prints these values
     * and getAddress narrows them to bytes.
     */
    private int[] address = new int[4];
    private int protocol;
    private byte[] data;

    public WellKnownServices() {
    }

    @Override
    protected void decode(DnsInputStream in) throws IOException {
        // With earlyExit true, decode returns after the first octet, leaving the other octets at
        // zero and protocol and data unassigned.
        boolean earlyExit = DnsRecord.earlyExit;
        int i = 0;

        while(i < 4) {
            this.address[i] = in.readByte();
            ++i;
            if (earlyExit) {
                return;
            }

            if (earlyExit) {
                break;
            }
        }

        this.protocol = in.readByte();
        // The bitmap length is whatever the stream reports as available after the fixed fields, so
        // only this record's remaining bytes should be left in it.
        this.data = new byte[in.available()];
        in.read(this.data);
    }

    public byte[] getAddress() {
        boolean earlyExit = DnsRecord.earlyExit;
        // With earlyExit true the method returns before assigning anything, so all four bytes are
        // zero. Otherwise each int is cast to byte and keeps its low eight bits.
        byte[] bytes = new byte[4];
        int i = 0;

        while(i < 4) {
            if (earlyExit) {
                return bytes;
            }

            bytes[i] = (byte)this.address[i];
            ++i;
            if (earlyExit) {
                break;
            }
        }

        return bytes;
    }

    public InetAddress getInetAddress() throws UnknownHostException {
        // The dotted-decimal text goes to getByName, which parses an address literal rather than
        // querying a name server.
        return InetAddress.getByName(this.formatAddress());
    }

    public int getProtocol() {
        return this.protocol;
    }

    public byte[] getData() {
        // A copy is returned so callers cannot change the stored bitmap.
        byte[] copy = new byte[this.data.length];
        System.arraycopy(this.data, 0, copy, 0, this.data.length);
        return copy;
    }

    private String formatAddress() {
        return this.address[0] + "." + this.address[1] + "." + this.address[2] + "." + this.address[3];
    }

    @Override
    public String toString() {
        boolean earlyExit = DnsRecord.earlyExit;
        StringBuffer bitString = new StringBuffer();
        // Walks bytes from last to first and each byte from bit 7 down to bit 0, so data {0x01,
        // 0x80} yields 10000000 then 00000001. With earlyExit true, only bit 7 of the last byte is
        // appended before the labelled loop is left, and empty data appends nothing.
        int i = this.data.length - 1;

        nextByte:
        while(i >= 0) {
            int j = 7;

            while(true) {
                if (j >= 0) {
                    // Shifting the sign-extended byte and masking with 1 yields the plain bit, so
                    // negative bytes still render as eight digits.
                    bitString.append(this.data[i] >>> j & 1);
                    --j;
                    if (!earlyExit) {
                        if (!earlyExit) {
                            continue;
                        }

                        --i;
                    }

                    if (!earlyExit) {
                        continue nextByte;
                    }
                } else {
                    --i;
                }

                if (!earlyExit) {
                    continue nextByte;
                }

                break nextByte;
            }
        }

        // The fixed strings strings[3], strings[2], strings[0] and strings[1] surround the
        // address, protocol and bitmap in that order.
        String result = this.getRecordName() + strings[3] + strings[2] + this.formatAddress() + strings[0] + this.protocol + strings[1] + bitString;
        // When Message.flag is set, the shared flag becomes the opposite of the value read at
        // entry, so each such call toggles earlyExit for all later record processing.
        if (Message.flag) {
            DnsRecord.earlyExit = !earlyExit;
        }

        return result;
    }

    // Decodes the XOR-masked string table.
    static {
        String[] table = new String[4];
        char[] chars = "".toCharArray();
        byte stage = -1;
        int index = 0;
        int len = chars.length;

        decoding:
        while(true) {
            while(len > index) {
                char c = chars[index];
                byte b = -1;
                switch(index % 5) {
                    case 0:
                        b = 59;
                        break;
                    case 1:
                        b = 2;
                        break;
                    case 2:
                        b = 3;
                        break;
                    case 3:
                        b = 117;
                        break;
                    default:
                        b = 81;
                }

                chars[index] = (char)(c ^ b);
                ++index;
                len = chars.length;
            }

            // Passes fill table[0] through table[3] in order as stage goes from -1 to 2, and the
            // last pass publishes the array to strings.
            String r = (new String(chars)).intern();
            switch(stage) {
                case 0:
                    table[1] = r;
                    chars = "".toCharArray();
                    stage = 1;
                    index = 0;
                    len = chars.length;
                    break;
                case 1:
                    table[2] = r;
                    chars = "".toCharArray();
                    stage = 2;
                    index = 0;
                    len = chars.length;
                    break;
                case 2:
                    table[3] = r;
                    strings = table;
                    break decoding;
                default:
                    table[0] = r;
                    chars = "".toCharArray();
                    stage = 0;
                    index = 0;
                    len = chars.length;
            }
        }
    }
}
