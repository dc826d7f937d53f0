/*
 * Fills a signature codec with the two formats known here: RSA signatures under the RSA key type
 * name and DSA signatures under the DSA key type name, each paired with its blob codec.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.messages.DsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.KeyType;
import com.elrorio.inet.ssh.protocol.v2.messages.RsaSignature;

/**
 * Registers the "ssh-rsa" and "ssh-dss" signature codecs.
 */
public class Signatures {

    /**
     * Returns the codec it was given, so the call can wrap a constructor. Existing entries with
     * these names or classes are replaced.
     */
    public static SignatureCodec init(SignatureCodec codec) {
        return codec.set(new SignatureCodec.Entry(KeyType.RSA.name, RsaSignature.class, new RsaSignatureCodec()),
                new SignatureCodec.Entry(KeyType.DSA.name, DsaSignature.class, new DsaSignatureCodec()));
    }

    private Signatures() {
    }
}
