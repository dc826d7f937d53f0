/*
 * Reads and writes the RSA fields of a key blob as two mpints, exponent first, and builds the key
 * through a JCA KeyFactory. The factory is chosen from a Provider object, a provider name, or the
 * platform default, and is looked up again on every read.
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
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

/**
 * The fields of an "ssh-rsa" public key blob after its name (RFC 4253 section 6.6): e, then n.
 */
public class RsaPublicKeyCodec implements Codec<PublicKey> {

    /**
     * Holds a String or a Provider as given. Anything else, including null, fails both instanceof
     * tests and falls back to the default lookup.
     */
    private final Object providerOrName;

    public static RsaPublicKeyCodec codecFor(String providerName) {
        return new RsaPublicKeyCodec(providerName);
    }

    public static RsaPublicKeyCodec codecFor(Provider provider) {
        return new RsaPublicKeyCodec(provider);
    }

    private RsaPublicKeyCodec(Object providerOrName) {
        this.providerOrName = providerOrName;
    }

    @Override
    public PublicKey read(InputStream inputStream) throws IOException {
        BigInteger e = MpintCodec.readValue(inputStream);
        BigInteger n = MpintCodec.readValue(inputStream);
        try {
            KeyFactory keyFactory = providerOrName instanceof String ? KeyFactory.getInstance("RSA", (String) providerOrName)
                    : providerOrName instanceof Provider ? KeyFactory.getInstance("RSA", (Provider) providerOrName)
                    : KeyFactory.getInstance("RSA");
            // RSAPublicKeySpec takes the modulus first, so n and e are passed here in the reverse
            // of their wire order.
            return keyFactory.generatePublic(new RSAPublicKeySpec(n, e));
        } catch (Exception x) {
            // Any lookup or key-spec failure, such as an unknown provider name, is rethrown as
            // IOException with the cause kept.
            throw new IOException(x);
        }
    }

    @Override
    public void write(PublicKey publicKey, OutputStream outputStream) throws IOException {
        RSAPublicKey key = (RSAPublicKey) publicKey;
        MpintCodec.writeValue(key.getPublicExponent(), outputStream);
        MpintCodec.writeValue(key.getModulus(), outputStream);
    }
}
