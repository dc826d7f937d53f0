/*
 * Turns the decrypted key-pair bytes of an OpenSSH RSA record into a KeyPairSpec that holds
 * matching RSA public and private key specs. restoreKeyPair reads the record's data with
 * DataReader in a fixed order. It keeps the modulus, the public exponent and the private exponent,
 * and skips everything else. The algorithm name placed in the spec is the same constant that
 * getAlgorithm reports.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * OpenSSH RSA keypair record format.
 *
 */
public class RSAFormat
    extends OpenSSHFormat {

    private static final String algorithmName = decode("");

    // string constants are stored masked and unmasked when the class is loaded
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by position, so characters 0 and 5 use the same
            // key. XOR with the same key twice gives back the input, and the string length never
            // changes.
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    protected String getAlgorithm() {
        return algorithmName;
    }

    @Override
    protected KeyPairSpec restoreKeyPair(Record record)
            throws IOException {
        // getKeyPairData hands back a copy, so reading it here cannot alter the record.
        DataReader     resp  = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));

        // skip the header and the first integer
        resp.readByte();
        resp.readLength();          // length
        // Each value is preceded by one byte that is read and dropped. The integer read right
        // after this byte is discarded, which leaves the modulus as the next integer.
        resp.readByte();
        resp.readBigInteger();
        resp.readByte();
        BigInteger mod = resp.readBigInteger();
        resp.readByte();
        BigInteger pubExp = resp.readBigInteger();
        resp.readByte();
        // Nothing after the private exponent is read, so any further values in the data are
        // ignored.
        BigInteger privExp = resp.readBigInteger();

        // Both specs share the same modulus, and the private spec holds only the modulus and the
        // private exponent.
        KeyPairSpec kps = new KeyPairSpec(algorithmName, new RSAPublicKeySpec(mod, pubExp), new RSAPrivateKeySpec(mod, privExp));


        return kps;
    }
}
