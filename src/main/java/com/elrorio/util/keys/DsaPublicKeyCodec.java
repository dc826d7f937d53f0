/*
 * Serializes DSA public keys to a stream and back as one header text line followed by four byte
 * blocks holding p, q, g and y. The static writeKey and readKey do the work, and the Codec methods
 * delegate to them, with read passing the provider chosen at construction. The header text, the
 * error-message prefix and the KeyFactory algorithm name come from the strings array, which is
 * filled once in the static initializer. Any failure while reading or writing, including a key of
 * the wrong type, reaches the caller as an IOException.
 */
package com.elrorio.util.keys;

import com.elrorio.inet.sftp.protocol.messages.Message;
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
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class DsaPublicKeyCodec
    implements Codec<PublicKey> {

    private final Provider provider;
    /**
     * Index 0 is the prefix of the bad-header error message, index 1 is the header line written
     * and expected, and index 2 is the algorithm name given to KeyFactory.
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
        // Each character is XORed with a key chosen by its position modulo five, so the key
        // sequence repeats every five characters and the same pass applied twice returns the
        // input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public static void writeKey(PublicKey key, OutputStream output)
        throws IOException {
        try {
            // A key that is not a DSAPublicKey fails this cast before anything is written, and the
            // catch turns the ClassCastException into an IOException.
            DSAPublicKey dsaPublicKey = (DSAPublicKey) key;
            DSAParams dsaParams = dsaPublicKey.getParams();
            TextLines.write(strings[1], StandardCharsets.US_ASCII, output);
            // toByteArray gives big-endian two's complement with a leading sign byte when needed,
            // so new BigInteger restores the same positive value on read; the order p, q, g, y
            // must match readKey.
            ByteBlocks.write(dsaParams.getP().toByteArray(), output);
            ByteBlocks.write(dsaParams.getQ().toByteArray(), output);
            ByteBlocks.write(dsaParams.getG().toByteArray(), output);
            ByteBlocks.write(dsaPublicKey.getY().toByteArray(), output);
        } catch (Exception e) {
            throw ExceptionUtils.toIOException(e);
        }
    }

    public static PublicKey readKey(InputStream input, Provider provider)
        throws IOException {
        boolean flag = KeyFlags.flag;
        PublicKey key;
        try {
            // The header is checked before any number is parsed, so a stream holding another key
            // type is rejected early.
            checkHeader(TextLines.read(StandardCharsets.US_ASCII, input));
            BigInteger p = new BigInteger(ByteBlocks.read(input));
            BigInteger q = new BigInteger(ByteBlocks.read(input));
            BigInteger g = new BigInteger(ByteBlocks.read(input));
            BigInteger y = new BigInteger(ByteBlocks.read(input));
            // DSAPublicKeySpec takes y first and then p, q, g, which differs from the order on the
            // stream.
            DSAPublicKeySpec keySpec = new DSAPublicKeySpec(y, p, q, g);
            // With a null provider, the JCA picks an installed provider that supports the
            // algorithm; otherwise only the given provider is used.
            KeyFactory keyFactory = provider != null
                    ? KeyFactory.getInstance(strings[2], provider)
                    : KeyFactory.getInstance(strings[2]);
            key = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            throw ExceptionUtils.toIOException(e);
        }
        if (Message.flag) {
            KeyFlags.flag = !flag;
        }
        return key;
    }

    private static void checkHeader(String header)
        throws IOException {
        if (!header.equals(strings[1])) {
            // The message carries the header text actually read, which helps tell which format the
            // stream held.
            throw new IOException(strings[0] + header);
        }
    }

    public static DsaPublicKeyCodec createDefault() {
        // A null provider makes read fall back to the JCA provider search in readKey.
        return new DsaPublicKeyCodec(null);
    }

    public static DsaPublicKeyCodec createWithDefaultProvider() {
        return new DsaPublicKeyCodec(SecurityProviders.getDefaultProvider());
    }

    public DsaPublicKeyCodec(Provider provider) {
        this.provider = provider;
    }

    @Override
    public void write(PublicKey publicKey, OutputStream output)
        throws IOException {
        writeKey(publicKey, output);
    }

    @Override
    public PublicKey read(InputStream input)
        throws IOException {

        // Only reading needs the provider; writing just takes the numbers from the key.
        return readKey(input, provider);
    }

}
