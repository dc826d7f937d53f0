/*
 * Turns the decoded and, if needed, decrypted body of an OpenSSH DSA private key into a matching
 * public and private DSA key spec pair. OpenSSHFormat does the file parsing and decryption, and
 * this class walks the body as a sequence of tag-prefixed integers through DataReader.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends OpenSSHFormat {

    private static final String algorithmName = unmask("");

    // Restores a masked string constant.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 28;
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
    protected KeyPairSpec restoreKeyPair(Record record) throws IOException {
        DataReader reader = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        // The tag and length of the enclosing sequence are read only to move past them; this
        // method checks none of its tag bytes.
        reader.readByte();
        reader.readLength();
        reader.readByte();
        // The first integer is discarded; the next five are p, q, g, the public value y and the
        // private value x, in that order.
        reader.readBigInteger();
        reader.readByte();
        BigInteger p = reader.readBigInteger();
        reader.readByte();
        BigInteger q = reader.readBigInteger();
        reader.readByte();
        BigInteger g = reader.readBigInteger();
        reader.readByte();
        BigInteger y = reader.readBigInteger();
        reader.readByte();
        BigInteger x = reader.readBigInteger();
        // Both specs share p, q and g; the JCA constructors take the key value first, then p, q
        // and g.
        DSAPublicKeySpec publicKeySpec = new DSAPublicKeySpec(y, p, q, g);
        DSAPrivateKeySpec privateKeySpec = new DSAPrivateKeySpec(x, p, q, g);
        return new KeyPairSpec(algorithmName, publicKeySpec, privateKeySpec);
    }

}
