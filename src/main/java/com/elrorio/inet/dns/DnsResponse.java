package com.elrorio.inet.dns;

import com.elrorio.inet.dns.record.DnsRecord;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/** The answer records of a name server's response (RFC 1035 section 4.1). */
public class DnsResponse implements Serializable {

    private static final String[] RESPONSE_CODES = {"", "Format error", "Server failure",
            "Name error: the domain name does not exist", "Not implemented", "Refused"};

    private final Vector answers = new Vector();

    /**
     * Decodes a response of the given length; a response that ends before all its answers is refused unless
     * ignoreResponseLength, which keeps the answers that arrived whole.
     */
    DnsResponse(byte[] message, int length, boolean ignoreResponseLength) throws DnsException {
        DnsInputStream in = new DnsInputStream(message, 0, length);
        try {
            // The id is read past.
            in.readShort();
            // The response code is the low four bits of the flags word.
            int responseCode = in.readShort() & 0x0F;
            if (responseCode != 0)
                throw new DnsException(responseCode < RESPONSE_CODES.length ? RESPONSE_CODES[responseCode]
                        : "Response code " + responseCode);
            int questions = in.readShort();
            int answerCount = in.readShort();
            // NSCOUNT and ARCOUNT are read past, so authority and additional records are never
            // decoded.
            in.readData(4);
            for (int i = 0; i < questions; i++) {
                // Each question is a name, then its 4 bytes of type and class, all read past.
                in.readDomainName();
                in.readData(4);
            }
            for (int i = 0; i < answerCount; i++) {
                DnsRecord record = DnsRecord.read(in);
                // Types without a decoder come back null and are dropped.
                if (record != null)
                    answers.addElement(record);
            }
        } catch (IOException e) {
            // Any IOException ends decoding. With ignoreResponseLength the answers added before it
            // are kept and no error is raised.
            if (!ignoreResponseLength)
                throw new DnsException("Response too short: " + length + " bytes");
        }
    }

    /** The answer records of the types this package decodes. */
    public Enumeration getAnswers() {
        return answers.elements();
    }
}
