/*
 * Rebuilds an RSA key pair from a decrypted ssh.com record by reading three mpints from the first
 * length-prefixed block of its key pair data.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public class RSAFormat extends SSHComFormat {

    private static final String algorithmName = "".intern();

    @Override
    protected String getAlgorithm() {
        return algorithmName;
    }

    @Override
    protected KeyPairSpec restoreKeyPair(Record record)
            throws IOException {
        DataReader reader1 = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        DataReader reader2 = new DataReader(new ByteArrayInputStream(reader1.readStringAsByteArray()));
        // The first mpint read becomes the public spec's exponent and the second becomes the
        // private spec's exponent. The third is the modulus of both.
        BigInteger d = reader2.readMpint();
        BigInteger e = reader2.readMpint();
        BigInteger n = reader2.readMpint();
        return new KeyPairSpec(
            algorithmName,
            new RSAPublicKeySpec(n, d),
            new RSAPrivateKeySpec(n, e)
        );
    }

}
