/*
 * Signs and verifies DSA signatures through a fresh java.security.Signature engine created on each
 * call. The engine is named by inserting the caller's algorithm into a fixed format string.
 * Signature bytes are kept exactly as the engine produces or expects them, which is the DER form
 * that DsaSignatureCodec builds from the wire.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.DsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

/**
 * {@link Signer} implementation for DSA type
 * <p>
 * An implementation for signing and verifying {@link Signature} for DSA key pairs using JCE provider.
 */
public class JceDsaSigner implements Signer {

    /**
     * Both strings are built once at class load through decode below.
     */
    private static final String toStringPrefix = decode("").intern();
    private static final String algorithmFormat = decode("").intern();

    private final String algorithm;
    private final Object provider;

    public static JceDsaSigner signerFor(String algorithm, String providerName) {
        return new JceDsaSigner(algorithm, providerName);
    }

    public static JceDsaSigner signerFor(String algorithm, Provider provider) {
        return new JceDsaSigner(algorithm, provider);
    }

    /**
     * The format is applied once here, so algorithm holds the full engine name used by every
     * lookup and by toString.
     */
    private JceDsaSigner(String algorithm, Object provider) {
        this.algorithm = String.format(algorithmFormat, algorithm);
        this.provider = provider;
    }

    public Signature sign(byte[] challenge, PrivateKey key) throws Exception {
        java.security.Signature engine = newEngine();
        engine.initSign(key);
        engine.update(challenge);
        // The engine's output is wrapped without change.
        return new DsaSignature(engine.sign());
    }

    public void assertSignatureValid(byte[] challenge, PublicKey publicKey, Signature signature) throws Exception {
        java.security.Signature engine = newEngine();
        engine.initVerify(publicKey);
        engine.update(challenge);
        // Only DsaSignature values are accepted; a false result becomes InvalidSignatureException,
        // while engine errors pass through as thrown.
        if (!engine.verify(((DsaSignature) signature).blob)) {
            throw new InvalidSignatureException();
        }
    }

    public String toString() {
        return new StringBuilder()
                .append(toStringPrefix)
                .append(algorithm)
                .append('\'')
                .append('}')
                .toString();
    }

    /**
     * A String provider is looked up by name, a Provider object is used directly, and anything
     * else, including null, uses the default lookup.
     */
    private java.security.Signature newEngine() throws Exception {
        boolean providerIsAString = provider instanceof String;
        if (providerIsAString) {
            return java.security.Signature.getInstance(algorithm, (String) provider);
        }
        boolean providerIsAProvider = provider instanceof Provider;
        return providerIsAProvider ? java.security.Signature.getInstance(algorithm, (Provider) provider)
                : java.security.Signature.getInstance(algorithm);
    }

    /**
     * XORs each character with a five-entry key chosen by index modulo 5.
     */
    private static String decode(String encoded) {
        {
            int[] key = {3, 64, 57, 111, 25};
            char[] c0 = encoded.toCharArray();
            for (int i = 0, c0_length = c0.length; i < c0_length; i = i + 1) {
                c0[i] = (char) (c0[i] ^ key[i % 5]);
            }
            return new String(c0);
        }
    }
}
