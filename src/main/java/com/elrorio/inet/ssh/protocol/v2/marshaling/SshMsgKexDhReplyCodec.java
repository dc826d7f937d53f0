/*
 * Turns a Diffie-Hellman reply body into a message and back: the host key blob as an SSH string,
 * then the mpint f, then the signature through its own codec. Reading decodes the blob a second
 * time into a PublicKey and also hands the raw bytes to the message. Writing sends the stored blob
 * and never re-encodes the key, so the bytes sent are the bytes kept.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.Signature;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhReply;
import com.elrorio.util.Checks;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

/**
 * Reads and writes {@link SshMsgKexDhReply}: the host key blob is kept as received and read into a key too.
 */
public class SshMsgKexDhReplyCodec implements Codec<Message> {

    private final Codec<PublicKey> publicKeyCodec;
    private final Codec<Signature> signatureCodec;

    /**
     * Both codecs are required, so a null one fails here rather than at the first read.
     */
    public SshMsgKexDhReplyCodec(Codec<PublicKey> publicKeyCodec, Codec<Signature> signatureCodec) {
        Checks.checkNotNull(publicKeyCodec);
        this.publicKeyCodec = publicKeyCodec;
        Checks.checkNotNull(signatureCodec);
        this.signatureCodec = signatureCodec;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        byte[] hostKeyBlob = StringCodec.readValue(in);
        // The key is parsed from a separate input bounded by the blob. A key codec that reads too
        // little or too much therefore cannot shift where f and the signature are read.
        PublicKey hostKey = publicKeyCodec.read(new ByteArrayInput(hostKeyBlob));
        return new SshMsgKexDhReply(hostKeyBlob, hostKey, MpintCodec.readValue(in), signatureCodec.read(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgKexDhReply m = (SshMsgKexDhReply) message;
        StringCodec.writeValue(m.hostKeyBlob, out);
        MpintCodec.writeValue(m.f, out);
        signatureCodec.write(m.signature, out);
    }
}
