package com.elrorio.inet.ssh.util.keyreader;

import java.security.Key;

/**
 * Derives the cipher key and IV that protect a private key file from its passphrase.
 */
public interface IKeyFactory {

    Key createKey(String algorithm, int keySize);

    /**
     * Returns length bytes of IV, derived from the same passphrase as the key.
     */
    byte[] createIv(int length);
}
