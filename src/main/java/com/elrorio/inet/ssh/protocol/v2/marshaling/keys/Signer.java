package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.Signature;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Signs data and checks signatures as SSH carries them.
 */
public interface Signer {

    /**
     * The same challenge bytes must be passed to assertSignatureValid. Any difference in them
     * fails the check.
     */
    Signature sign(byte[] challenge, PrivateKey privateKey) throws Exception;

    /**
     * @throws InvalidSignatureException when the signature does not match
     */
    void assertSignatureValid(byte[] challenge, PublicKey publicKey, Signature signature) throws Exception;
}
