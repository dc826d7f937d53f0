/*
 * Registers the RSA and DSA entries on a PublicKeyCodec, taking their names and JCA algorithms
 * from KeyType and building each field codec for the chosen provider. The one-argument form uses
 * the default provider, and all three forms return the codec they were given.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.util.security.SecurityProviders;

import java.security.Provider;

/**
 * Registers the "ssh-rsa" and "ssh-dss" public key codecs.
 */
public class PublicKeys {

    public static PublicKeyCodec init(PublicKeyCodec codec) {
        return init(codec, SecurityProviders.getDefaultProvider());
    }

    /**
     * The provider is given by name here; for the RSA codec, the name is only looked up when a key
     * is read.
     */
    public static PublicKeyCodec init(PublicKeyCodec codec, String provider) {
        return codec.set(new PublicKeyCodec.Entry(KeyType.RSA.name, KeyType.RSA.keyAlgorithm, RsaPublicKeyCodec.codecFor(provider)),
                new PublicKeyCodec.Entry(KeyType.DSA.name, KeyType.DSA.keyAlgorithm, DsaPublicKeyCodec.codecFor(provider)));
    }

    public static PublicKeyCodec init(PublicKeyCodec codec, Provider provider) {
        return codec.set(new PublicKeyCodec.Entry(KeyType.RSA.name, KeyType.RSA.keyAlgorithm, RsaPublicKeyCodec.codecFor(provider)),
                new PublicKeyCodec.Entry(KeyType.DSA.name, KeyType.DSA.keyAlgorithm, DsaPublicKeyCodec.codecFor(provider)));
    }

    private PublicKeys() {
    }
}
