package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.DsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Codec for {@link Signature} for DSA type
 * <p>
 * A {@link Signature} in DSA is represented by integers {@code r} and {@code s}.
 * On the wire they are written as a single string holding {@code r} followed by {@code s},
 * 20 bytes each; in memory the signature holds their ASN.1 DER encoding.
 * If {@code r} and {@code s} take up more than 20 bytes, they will be trimmed.
 */
public class DsaSignatureCodec implements Codec<Signature> {

    private static final int rLength = 20;
    private static final int sLength = 20;

    public Signature read(InputStream inputStream) throws IOException {
        byte[] signature = StringCodec.readValue(inputStream);
        byte[] r = extractComponent(signature, 0, rLength);
        byte[] s = extractComponent(signature, sLength, sLength);
        GrowableByteArray blob = new GrowableByteArray();
        blob.write(0x30); // SEQUENCE tag
        blob.write(2 + r.length + 2 + s.length); // Length of the following two segments, each of which has a 2 byte header
        blob.write(0x02); // INTEGER tag
        blob.write(r.length);
        blob.write(r);
        blob.write(0x02); // INTEGER tag
        blob.write(s.length);
        blob.write(s);
        return new DsaSignature(blob.toByteArray());
    }

    public void write(Signature signature, OutputStream outputStream) throws IOException {
        DsaSignature dsaSignature = (DsaSignature) signature;
        // DER layout: 0x30 length 0x02 r_length r_value 0x02 s_length s_value
        byte[] r = padComponent(dsaSignature.blob, 4, dsaSignature.blob[3], rLength);
        byte[] s = padComponent(dsaSignature.blob, 6 + dsaSignature.blob[3], dsaSignature.blob[5 + dsaSignature.blob[3]], sLength);
        byte[] signed = new byte[r.length + s.length];
        System.arraycopy(r, 0, signed, 0, r.length);
        System.arraycopy(s, 0, signed, r.length, s.length);
        StringCodec.writeValue(signed, outputStream);
    }

    private byte[] extractComponent(byte[] bytes, int start, int length) {
        while (length > 0 && bytes[start] == 0) {
            start++;
            length--;
        }
        int valueHeaderLength = bytes[start] > 0 ? 0 : 1;
        byte[] component = new byte[length + valueHeaderLength];
        System.arraycopy(bytes, start, component, valueHeaderLength, length);
        return component;
    }

    private byte[] padComponent(byte[] asn1, int from, int oldLength, int newLength) {
        while (oldLength > newLength) {
            from++;
            oldLength--;
        }
        byte[] padded = new byte[newLength];
        System.arraycopy(asn1, from, padded, newLength - oldLength, oldLength);
        return padded;
    }
}
