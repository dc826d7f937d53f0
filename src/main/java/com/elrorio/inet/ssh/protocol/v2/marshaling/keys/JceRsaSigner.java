/*
 * Signs and verifies RSA signatures through a fresh java.security.Signature engine created on each
 * call. The engine is named by inserting the caller's algorithm into a fixed format string. Before
 * verifying, a signature shorter than the key's modulus is left-padded with zero bytes so the
 * engine receives one of modulus length.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.RsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.ArrayUtils;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

/**
 * {@link Signer} implementation for RSA key pair type
 * <p>
 * An implementation for signing and verifying {@link Signature} for RSA key pairs using JCE provider.
 */
public class JceRsaSigner implements Signer {

    private static final String toStringPrefix = decode("").intern();
    /**
     * Applied once by the constructor to the caller's algorithm name, and both strings come from
     * decode below at class load.
     */
    private static final String algorithmFormat = decode("").intern();

    private final String algorithm;
    private final Object provider;

    public static JceRsaSigner signerFor(String algorithm, String providerName) {
        return new JceRsaSigner(algorithm, providerName);
    }

    public static JceRsaSigner signerFor(String algorithm, Provider provider) {
        return new JceRsaSigner(algorithm, provider);
    }

    private JceRsaSigner(String algorithm, Object provider) {
        this.algorithm = String.format(algorithmFormat, algorithm);
        this.provider = provider;
    }

    public Signature sign(byte[] challenge, PrivateKey key) throws Exception {
        java.security.Signature engine = newEngine();
        engine.initSign(key);
        engine.update(challenge);
        // The engine's output is wrapped without change, and no padding is applied when signing.
        return new RsaSignature(engine.sign());
    }

    public void assertSignatureValid(byte[] challenge, PublicKey publicKey, Signature signature) throws Exception {
        java.security.Signature engine = newEngine();
        engine.initVerify(publicKey);
        engine.update(challenge);
        // Padding happens only after the engine has taken the challenge, and the cast accepts only
        // RsaSignature values.
        byte[] adjusted = adjust(((RsaSignature) signature).blob, publicKey);
        // A false result becomes InvalidSignatureException, while engine errors pass through as
        // thrown.
        if (!engine.verify(adjusted)) {
            throw new InvalidSignatureException();
        }
    }

    /**
     * Left-pads a signature shorter than the RSA modulus with zero bytes.
     */
    public byte[] adjust(byte[] signature, PublicKey publicKey) {
        // Keys that do not expose a modulus get the signature back unchanged.
        if (!(publicKey instanceof RSAKey)) return signature;
        int modulusBits = ((RSAKey) publicKey).getModulus().bitLength();
        byte[] s = signature;
        if (signature.length * 8 < modulusBits) {
            // Example: a 2048-bit modulus and a 255-byte signature give 2048 - 2040 = 8 missing
            // bits, so a 256-byte zeroed array is made and copyRange is asked to place the
            // signature at offset 1.
            int adjustedSize = modulusBits - (signature.length * 8);
            byte[] adjusted = new byte[signature.length + adjustedSize / 8];
            s = ArrayUtils.copyRange(signature, 0, adjusted, adjustedSize / 8, signature.length);
        }
        // A signature already at least as long as the modulus comes back as the same array.
        return s;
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
            int[] key = {52, 90, 42, 118, 36};
            char[] c0 = encoded.toCharArray();
            for (int i = 0, c0_length = c0.length; i < c0_length; i = i + 1) {
                c0[i] = (char) (c0[i] ^ key[i % 5]);
            }
            return new String(c0);
        }
    }
}
