/*
 * Serializes RSA public keys as one header text line followed by two byte blocks, the public
 * exponent and then the modulus, and rebuilds them through a KeyFactory. The static writeKey and
 * readKey hold the logic, and the Codec methods delegate to them with the provider stored at
 * construction. The header, the error-message prefix and the algorithm name come from the strings
 * array built in the static initializer. Anything thrown inside reading or writing is turned into
 * an IOException.
 */
package com.elrorio.util.keys;

import com.elrorio.util.ExceptionUtils;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.ByteBlocks;
import com.elrorio.util.io.bytes.TextLines;
import com.elrorio.util.security.SecurityProviders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class RsaPublicKeyCodec
    implements Codec<PublicKey> {

    private final Provider provider;
    /**
     * Index 0 prefixes the bad-header message, index 1 is the header line, and index 2 is the
     * KeyFactory algorithm name.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        strings = decoded;
    }

    // Restores the obfuscated string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The XOR key is chosen by position modulo five, so it repeats every five characters and
        // the operation undoes itself.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void writeKey(PublicKey key, OutputStream output)
        throws IOException {
        try {
            // A non-RSA key fails here, before any output is written.
            RSAPublicKey rsaPublicKey = (RSAPublicKey) key;
            TextLines.write(strings[1], StandardCharsets.US_ASCII, output);
            // The exponent goes first and the modulus second; readKey must read them in the same
            // order.
            ByteBlocks.write(rsaPublicKey.getPublicExponent().toByteArray(), output);
            ByteBlocks.write(rsaPublicKey.getModulus().toByteArray(), output);
        } catch (Throwable t) {
            throw ExceptionUtils.toIOException(t);
        }
    }

    public static PublicKey readKey(InputStream input, Provider provider)
        throws IOException {
        try {
            checkHeader(TextLines.read(StandardCharsets.US_ASCII, input));
            BigInteger e = new BigInteger(ByteBlocks.read(input));
            BigInteger n = new BigInteger(ByteBlocks.read(input));
            // RSAPublicKeySpec takes the modulus first, so the two values are swapped relative to
            // their order on the stream.
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(n, e);
            // A null provider leaves the choice to the JCA's installed providers.
            KeyFactory keyFactory = provider != null
                    ? KeyFactory.getInstance(strings[2], provider)
                    : KeyFactory.getInstance(strings[2]);
            return keyFactory.generatePublic(pubKeySpec);
        } catch (Throwable e) {
            throw ExceptionUtils.toIOException(e);
        }
    }

    private static void checkHeader(String header) 
        throws IOException {

        if (!header.equals(strings[1])) {
            throw new IOException(strings[0] + header);
        }

    }

    public static RsaPublicKeyCodec createDefault() {

        return new RsaPublicKeyCodec(null);
    }

    public static RsaPublicKeyCodec createWithDefaultProvider() {

        // Unlike createDefault, this fixes the provider that readKey will use.
        return new RsaPublicKeyCodec(SecurityProviders.getDefaultProvider());
    }

    public RsaPublicKeyCodec(Provider provider) {
        this.provider = provider;
    }


    @Override
    public void write(PublicKey pubKey, OutputStream output) throws IOException {
        writeKey(pubKey, output);
    }

    @Override
    public PublicKey read(InputStream input) throws IOException {
        return readKey(input, provider);
    }

}
