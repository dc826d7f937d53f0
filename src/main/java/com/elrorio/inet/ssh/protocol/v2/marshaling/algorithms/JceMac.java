/*
 * Wraps a javax.crypto.Mac as the protocol's Mac. It computes a packet MAC over the sequence
 * number followed by the packet bytes and emits only the first digestLength bytes. The static
 * macFor methods look up the algorithm, key it with a SecretKeySpec and build the instance.
 * assertMacValid reuses apply and compares the result with the received MAC. The buffer and output
 * arrays are reused on every call, so calls on one instance must not overlap.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.util.ArrayUtils;
import com.elrorio.util.Checks;
import com.elrorio.util.io.GrowableByteArray;

import java.io.OutputStream;
import java.security.Provider;

import javax.crypto.spec.SecretKeySpec;

public class JceMac implements Mac {

    /**
     * Index 2 is the message for the length check; indexes 0 and 1 label toString.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    public static Mac macFor(String algorithm, String provider, byte[] integrityKey, int bytesToOutput) throws OperationException {
        try {
            // A null provider name uses the default lookup of Mac.getInstance; lookup and key
            // failures are both wrapped in OperationException.
            javax.crypto.Mac mac = null != provider ? javax.crypto.Mac.getInstance(algorithm, provider) : javax.crypto.Mac.getInstance(algorithm);
            return createMac(mac, integrityKey, bytesToOutput);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    public static Mac macFor(String algorithm, Provider provider, byte[] integrityKey, int bytesToOutput) throws OperationException {
        try {
            javax.crypto.Mac mac = null != provider ? javax.crypto.Mac.getInstance(algorithm, provider) : javax.crypto.Mac.getInstance(algorithm);
            return createMac(mac, integrityKey, bytesToOutput);
        } catch (Exception e) {
            throw new OperationException(e);
        }
    }

    private static Mac createMac(javax.crypto.Mac mac, byte[] integrityKey, int bytesToOutput) throws Exception {
        // The key spec is tagged with the algorithm name the Mac instance reports; an empty or
        // null integrityKey makes SecretKeySpec throw, which macFor wraps.
        SecretKeySpec key = new SecretKeySpec(integrityKey, mac.getAlgorithm());
        mac.init(key);

        return new JceMac(mac, bytesToOutput);
    }

    private final javax.crypto.Mac mac;
    private final int digestLength;
    private final byte[] buffer;
    private final GrowableByteArray output;

    public JceMac(javax.crypto.Mac mac, int digestLength) {
        Checks.checkNotNull(mac);
        this.mac = mac;
        // Truncation is allowed but extension is not: with a 20-byte MAC, digestLength 12 passes
        // and outputs 12 bytes, while digestLength 24 fails here.
        Checks.checkAtLeast(mac.getMacLength(), digestLength, STRINGS[2]);
        this.digestLength    = digestLength;
        // Full-size scratch for doFinal; only its first digestLength bytes are ever written out.
        buffer = new byte[this.mac.getMacLength()];
        output = new GrowableByteArray(this.digestLength);
    }

    @Override
    public int digestLength() {
        return digestLength;
    }

    @Override
    public void apply(byte[] packetSequenceNumber,
                      byte[] packet, int packetOffset, int packetLength,
                      OutputStream out)
            throws OperationException {
        try {
            // The sequence number goes in first, then the packet. doFinal also resets the Mac, so
            // the next packet starts from the key alone.
            mac.update(packetSequenceNumber);
            mac.update(packet, packetOffset, packetLength);
            mac.doFinal(buffer, 0);
            out.write(buffer, 0, digestLength);
        } catch (Exception e) {
            // wrap and throw
            throw new OperationException(e);
        }
    }

    @Override
    public void assertMacValid(byte[] packetSequenceNumber,
                               byte[] packet, int packetOffset, int packetLength,
                               byte[] packetMac)
            throws OperationException {
        // Reset so the freshly computed MAC starts at index 0 of the growable buffer, which is
        // where the comparison reads.
        output.reset();
        apply(packetSequenceNumber, packet, packetOffset, packetLength, output);
        // Compares digestLength bytes through ArrayUtils.prefixEquals; a mismatch throws
        // InvalidMacException.
        if (!ArrayUtils.prefixEquals(output.getBuffer(), packetMac, digestLength)) {
            throw new InvalidMacException();
        }
    }

    @Override
    public String toString() {
        return STRINGS[0]
                + mac.getAlgorithm()
                + STRINGS[1]
                + digestLength
                + '}';
    }

    // Strings are stored XOR-masked with a five-value repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
