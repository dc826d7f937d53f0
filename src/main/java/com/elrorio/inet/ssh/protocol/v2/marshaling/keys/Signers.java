/*
 * Registers RSA and DSA signers, both over SHA-1, into a component signer. The two overloads
 * differ only in whether the JCE provider is given by name or as an object.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import java.security.Provider;

/**
 * Registers the RSA ("ssh-rsa") and DSA ("ssh-dss") signers, both over SHA-1 (RFC 4253 section 6.6).
 */
public class Signers {

    /**
     * The digest name handed to both signer factories.
     */
    private static final String SHA1 = "SHA1";

    /**
     * The entry names "RSA" and "DSA" are the same strings that KeyType holds as its JCE key
     * algorithms.
     */
    public static ComponentSigner initSha1(ComponentSigner signer, String provider) {
        return signer.set(new ComponentSigner.Entry("RSA", JceRsaSigner.signerFor(SHA1, provider)),
                new ComponentSigner.Entry("DSA", JceDsaSigner.signerFor(SHA1, provider)));
    }

    public static ComponentSigner initSha1(ComponentSigner signer, Provider provider) {
        return signer.set(new ComponentSigner.Entry("RSA", JceRsaSigner.signerFor(SHA1, provider)),
                new ComponentSigner.Entry("DSA", JceDsaSigner.signerFor(SHA1, provider)));
    }

    private Signers() {
    }
}
