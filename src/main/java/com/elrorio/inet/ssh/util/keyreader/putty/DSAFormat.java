/*
 * Rebuilds a DSA key pair from the public and private blobs of a PuTTY record, after the base
 * class has parsed the record and decrypted it if needed. The public blob is read first and must
 * name the expected SSH algorithm. The private blob holds only x, so the private spec takes p, q
 * and g from the public spec. For that reason the public spec must be restored before the private
 * one.
 */
package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * PuTTY DSA keypair record format.
 *
 */
public class DSAFormat
extends PuttyFormat {
    
    private static final String algorithmName = decode("");
    private static final String sshAlgorithm = decode("");
    private static final String errorMessage = decode("");

    // string constants are stored masked and unmasked when the class is loaded
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    @Override
    protected KeyPairSpec restoreKeyPair(Record record)
    throws IOException {
        DSAPublicKeySpec publicKeySpec   = restorePublicKeySpec(record.getPublicKeyData());
        DSAPrivateKeySpec privateKeySpec = restorePrivateKeySpec(record.getPrivateKeyData(), publicKeySpec);

        return new KeyPairSpec(algorithmName, publicKeySpec, privateKeySpec);
    }

    @Override
    protected String getSshAlgorithm() {
        return sshAlgorithm;
    }

    protected DSAPublicKeySpec restorePublicKeySpec(byte[] publicKeyData)
    throws IOException {
        DataReader r = new DataReader(new ByteArrayInputStream(publicKeyData));

        String type = r.readString();

        // The type is compared ignoring case. A mismatch fails through Checks with errorMessage
        // before any key value is read.
        Checks.checkArgument(sshAlgorithm.equalsIgnoreCase(type), errorMessage);

        // Values arrive in the order p, q, g, y. The DSAPublicKeySpec constructor takes y first,
        // so the arguments below are reordered rather than passed in the order they were read.
        BigInteger p = r.readMpint();
        BigInteger q = r.readMpint();
        BigInteger g = r.readMpint();
        BigInteger y = r.readMpint();

        return new DSAPublicKeySpec(y, p, q, g);
    }

    protected DSAPrivateKeySpec restorePrivateKeySpec(byte[] privateKeyData, DSAPublicKeySpec r)
    throws IOException {
        DataReader reader = new DataReader(new ByteArrayInputStream(privateKeyData));

        // Only the first value of the private blob is read, and anything after x is ignored.
        BigInteger x = reader.readMpint();

        // p, q and g come from the public spec restored earlier, so both specs describe the same
        // group.
        return new DSAPrivateKeySpec(x, r.getP(), r.getQ(), r.getG());
    }
}
