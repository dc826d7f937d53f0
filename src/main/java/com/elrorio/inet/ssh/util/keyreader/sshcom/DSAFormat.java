/*
 * Rebuilds a DSA key pair from a decrypted ssh.com record. The record's key pair data begins with
 * a length-prefixed block, and that block holds a run of mpints that are read in a fixed order.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

public class DSAFormat extends SSHComFormat {

    private static final String algorithmName = "".intern();

    @Override
    protected String getAlgorithm() {
        return algorithmName;
    }

    @Override
    protected KeyPairSpec restoreKeyPair(Record record)
            throws IOException {
        DataReader reader1 = new DataReader(new ByteArrayInputStream(record.getKeyPairData()));
        // Only the first length-prefixed block is read, so any bytes after it in the key pair data
        // are ignored. The five values that follow the skipped one feed both specs.
        DataReader reader2 = new DataReader(new ByteArrayInputStream(reader1.readStringAsByteArray()));
        // the first value is skipped
        reader2.readMpint();
        BigInteger p = reader2.readMpint();
        BigInteger q = reader2.readMpint();
        BigInteger g = reader2.readMpint();
        BigInteger y = reader2.readMpint();
        BigInteger x = reader2.readMpint();
        return new KeyPairSpec(
            algorithmName,
            new DSAPublicKeySpec(y, p, g, q),
            new DSAPrivateKeySpec(x, p, g, q)
        );

    }

}
