package com.elrorio.inet.ssh.util.keyreader;

import com.elrorio.util.Checks;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.KeySpec;

/**
 * The key specifications read from a key file, made into a key pair by the JCE key factory of the algorithm.
 */
public class KeyPairSpec {

    private final String algorithm;
    private final KeySpec publicKeySpec;
    private final KeySpec privateKeySpec;

    public KeyPairSpec(String algorithm, KeySpec publicKeySpec, KeySpec privateKeySpec) {
        Checks.checkNotNull(algorithm);
        this.algorithm = algorithm;
        Checks.checkNotNull(publicKeySpec);
        this.publicKeySpec = publicKeySpec;
        Checks.checkNotNull(privateKeySpec);
        this.privateKeySpec = privateKeySpec;
    }

    /**
     * Both keys come from one KeyFactory for algorithm, so both specs must be of a kind that
     * factory accepts. Otherwise this throws GeneralSecurityException.
     */
    public KeyPair toKeyPair() throws GeneralSecurityException {
        // Throws NoSuchAlgorithmException if no installed provider offers the algorithm.
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        return new KeyPair(keyFactory.generatePublic(publicKeySpec), keyFactory.generatePrivate(privateKeySpec));
    }
}
