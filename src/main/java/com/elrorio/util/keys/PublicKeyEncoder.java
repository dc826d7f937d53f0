/*
 * Encodes a public key into an in-memory buffer with StreamUtils.writeAny, offering RSA and DSA
 * codecs built on the same provider, then copies the buffer to the target stream in one write.
 */
package com.elrorio.util.keys;

import com.elrorio.util.io.ByteArrayStream;
import com.elrorio.util.io.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.PublicKey;

/** Writes an RSA or DSA public key with the codec that fits it. */
public class PublicKeyEncoder {

    private final Provider provider;

    public PublicKeyEncoder(Provider provider) {
        this.provider = provider;
    }

    public void write(PublicKey publicKey, OutputStream stream) throws IOException {
        ByteArrayStream byteArrayStream = new ByteArrayStream();
        // Because encoding goes to the buffer first, nothing reaches the target stream if writeAny
        // throws.
        StreamUtils.writeAny(publicKey, byteArrayStream, new RsaPublicKeyCodec(provider), new DsaPublicKeyCodec(provider));
        stream.write(byteArrayStream.getBuffer());
    }
}
