/*
 * Reads and writes only the RSA signature blob, the part after the format name, as a single SSH
 * string; the enclosing signature codec reads and writes the name.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.keys;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.RsaSignature;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The blob of an "ssh-rsa" signature after its name: the RSA signature bytes as one string.
 */
public class RsaSignatureCodec implements Codec<Signature> {

    @Override
    public Signature read(InputStream inputStream) throws IOException {
        return new RsaSignature(StringCodec.readValue(inputStream));
    }

    @Override
    public void write(Signature signature, OutputStream outputStream) throws IOException {
        // The cast to RsaSignature means any other Signature subclass fails with
        // ClassCastException. SignatureCodec picks this codec by the exact class registered with
        // it, which keeps the two matched.
        StringCodec.writeValue(((RsaSignature) signature).blob, outputStream);
    }
}
