package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

import com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms.Mac.OperationException;

import java.util.List;

/**
 * The ciphers one side offers, by name, and the cipher of each direction once keys are exchanged.
 */
public interface EncryptionFactory {

    List<String> encryptions();

    /**
     * The keys come from keyFactory. Mode chooses whether the returned cipher encrypts or decrypts
     * this direction.
     */
    Encryption clientToServerEncryptionFor(String name, KeyFactory keyFactory, Mode mode) throws OperationException;

    Encryption serverToClientEncryptionFor(String name, KeyFactory keyFactory, Mode mode) throws OperationException;

    enum Mode {
        ENCRYPTION,
        DECRYPTION
    }
}
