package com.elrorio.inet.ssh.util.keyreader;

import java.security.KeyPair;

/**
 * A private key file format that a key pair can be read from.
 */
public interface KeyPairFormat {

    /**
     * Any failure to read or decrypt the data is reported as FormatException.
     */
    KeyPair restoreKeyPair(byte[] bytes, String passphrase) throws FormatException;
}
