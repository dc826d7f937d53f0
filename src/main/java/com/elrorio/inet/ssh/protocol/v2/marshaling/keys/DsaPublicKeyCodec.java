/*
 * Reads and writes a DSA public key as four SSH mpints in the order p, q, g, y, and turns them
 * into a JCA PublicKey through a KeyFactory. The factory comes from a named provider, a Provider
 * object or the default lookup. That choice is fixed when one of the two static factories builds
 * the codec.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

/**
 * Codec for {@link PublicKey} for DSA keys
 * <p>
 * The key is encoded as follows.
 * <blockquote>
 * <pre>
 * mpint   p
 * mpint   q
 * mpint   g
 * mpint   y
 * </pre>
 * </blockquote>
 */
public class DsaPublicKeyCodec implements Codec<PublicKey> {

    /**
     * Set by the static block below, which XORs each character with a five-entry key chosen by
     * index modulo 5, and used as the KeyFactory algorithm.
     */
    private static final String algorithmName;

    static {
        int[] key = {57, 79, 52, 103, 32};
        char[] c = "".toCharArray();
        for (int i = 0, c_length = c.length; i < c_length; i = i + 1) {
            c[i] = (char) (c[i] ^ key[i % 5]);
        }
        algorithmName = new String(c).intern();
    }

    //可以指定为该Codec通过哪个provider来获取相应的PublicKey对应的KeyFactory
    private final Object providerOrName;

    public static DsaPublicKeyCodec codecFor(String providerName) {
        return new DsaPublicKeyCodec(providerName);
    }

    public static DsaPublicKeyCodec codecFor(Provider provider) {
        return new DsaPublicKeyCodec(provider);
    }

    /**
     * Private so the field holds only what the factories pass: a String, a Provider, or null,
     * which falls back to the default lookup in read.
     */
    private DsaPublicKeyCodec(Object providerOrName) {
        this.providerOrName = providerOrName;
    }

    public PublicKey read(InputStream inputStream) throws IOException {
        // The four values are read in wire order before any factory work, so malformed input fails
        // here with the reader's own exception rather than the wrapped one below.
        BigInteger p = MpintCodec.readValue(inputStream);
        BigInteger q = MpintCodec.readValue(inputStream);
        BigInteger g = MpintCodec.readValue(inputStream);
        BigInteger y = MpintCodec.readValue(inputStream);
        try {
            // DSAPublicKeySpec takes y first and then p, q, g, which differs from the wire order.
            DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);

            boolean providerIsAString = providerOrName instanceof String;
            KeyFactory keyFactory;
            if (providerIsAString) {
                keyFactory = KeyFactory.getInstance(algorithmName, (String) providerOrName);
            } else {
                boolean providerIsAProvider = providerOrName instanceof Provider;
                keyFactory = providerIsAProvider ?
                        KeyFactory.getInstance(algorithmName, (Provider) providerOrName) : KeyFactory.getInstance(algorithmName);
            }
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            // An unknown provider, a missing algorithm or an invalid spec all surface as an
            // IOException with the cause attached.
            throw new IOException(e);
        }
    }

    public void write(PublicKey publicKey, OutputStream outputStream) throws IOException {
        // Only DSAPublicKey instances are accepted, and any other key fails on this cast.
        DSAPublicKey dsaPublicKey = (DSAPublicKey) publicKey;
        DSAParams dsaParams = dsaPublicKey.getParams();
        // Written in the same order read expects, so the output of write can be read back.
        MpintCodec.writeValue(dsaParams.getP(), outputStream);
        MpintCodec.writeValue(dsaParams.getQ(), outputStream);
        MpintCodec.writeValue(dsaParams.getG(), outputStream);
        MpintCodec.writeValue(dsaPublicKey.getY(), outputStream);
    }
}
