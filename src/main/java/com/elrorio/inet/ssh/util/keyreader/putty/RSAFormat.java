/*
 * Rebuilds an RSA key pair from the blobs of a PuTTY record after the base class has parsed and
 * decrypted it. The public blob gives the exponent and the modulus. The private spec reuses that
 * modulus together with the private exponent from the private blob, so the public spec has to be
 * restored first. DataReader reads both blobs as length-prefixed fields in a fixed order.
 */
package com.elrorio.inet.ssh.util.keyreader.putty;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * PuTTY RSA keypair record format.
 *
 */
public class RSAFormat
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
                    key = 81;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    protected KeyPairSpec restoreKeyPair(Record record)
            throws IOException {
        RSAPublicKeySpec publicKeySpec   = restorePublicKeySpec(record.getPublicKeyData());
        RSAPrivateKeySpec privateKeySpec = restorePrivateKeySpec(record.getPrivateKeyData(), publicKeySpec);

        return new KeyPairSpec(algorithmName, publicKeySpec, privateKeySpec);
    }

    @Override
    protected String getSshAlgorithm() {
        return sshAlgorithm;
    }

    private RSAPublicKeySpec restorePublicKeySpec(byte[] publicKeyData)
        throws IOException {
        // Each blob gets its own reader, so field positions in one blob never affect the other.
        DataReader reader = new DataReader(new ByteArrayInputStream(publicKeyData));

        String type = reader.readString();

        // A blob that names a different key type fails here, ignoring case, before any number is
        // read.
        Checks.checkArgument(sshAlgorithm.equalsIgnoreCase(type), errorMessage);

        BigInteger e = reader.readMpint();    // public exponent
        BigInteger n = reader.readMpint();    // modulus

        // The blob stores the exponent before the modulus, while RSAPublicKeySpec takes the
        // modulus first, so the arguments are swapped.
        return new RSAPublicKeySpec(n, e);
    }

    private RSAPrivateKeySpec restorePrivateKeySpec(byte[] privateKeyData, RSAPublicKeySpec publicSpec)
        throws IOException {
        // The private blob is read from its own start, independent of the public blob.
        DataReader reader = new DataReader(new ByteArrayInputStream(privateKeyData));

        BigInteger d = reader.readMpint();     // private exponent
        // the remaining values are read but not used
        reader.readMpint();
        reader.readMpint();
        reader.readMpint();

        // Only the modulus and the private exponent go into this spec, so the resulting private
        // key carries no CRT values.
        return new RSAPrivateKeySpec(publicSpec.getModulus(), d);
    }
}
