/*
 * Computes a host key fingerprint by serializing the public key with a shared PublicKeyEncoder,
 * hashing the bytes with MD5 and returning them as hex with an empty separator. SshHostKeys uses
 * this string both to fill entries and to match keys against fingerprint-only entries.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.digest.MD5Digest;
import com.elrorio.util.HexCodec;
import com.elrorio.util.keys.PublicKeyEncoder;

import java.io.ByteArrayOutputStream;
import java.security.PublicKey;

public class KeyFingerprintFormat {

    public static String format(PublicKey key) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            keyEncoder.write(key, stream);
            // The digest covers the encoder's full output, so two keys share a fingerprint only if
            // they serialize to the same bytes.
            return HexCodec.toHex(MD5Digest.create().digest(stream.toByteArray()), "");
        } catch (Exception e) {
            // Any failure is replaced by an IllegalArgumentException with a fixed message, and the
            // original exception is not attached as a cause.
            throw new IllegalArgumentException(messages);
        }
    }

    /**
     * Created once when the class loads and reused by every call to format.
     */
    private static final PublicKeyEncoder keyEncoder = new PublicKeyEncoder(null);

    private static final String messages;

    // Decodes the error message constant.
    static {
        char[] bytes = "".toCharArray();
        int index = 0;
        for (int max = bytes.length; max > index; index++) {
            int key;
            // Same five-step XOR cycle as the other constants: index 4 takes the default key 34.
            switch (index % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 34;
            }
            bytes[index] = (char) (bytes[index] ^ key);
        }
        messages = new String(bytes).intern();
    }

    /**
     * Private so the class serves only its static method.
     */
    private KeyFingerprintFormat() {
    }
}
