/*
 * Turns a public-key-ok body into a message and back: a US-ASCII algorithm name, then a key blob
 * as an SSH string whose content the injected key codec reads and writes. No raw blob is kept, so
 * writing encodes the key again.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthPkOk;
import com.elrorio.util.Checks;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.GrowableByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;

/**
 * Reads and writes {@link SshMsgUserAuthPkOk}: the algorithm name and the key blob.
 */
public class SshMsgUserAuthPkOkCodec implements Codec<Message> {

    private final Codec<PublicKey> publicKeyCodec;

    public SshMsgUserAuthPkOkCodec(Codec<PublicKey> publicKeyCodec) {
        Checks.checkNotNull(publicKeyCodec);
        this.publicKeyCodec = publicKeyCodec;
    }

    @Override
    public Message read(InputStream in) throws IOException {
        String algorithm = StringCodec.readUsAsciiValue(in);
        // The key codec reads from an input bounded by the blob, so it cannot consume bytes past
        // the string.
        return new SshMsgUserAuthPkOk(algorithm, publicKeyCodec.read(new ByteArrayInput(StringCodec.readValue(in))));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgUserAuthPkOk m = (SshMsgUserAuthPkOk) message;
        StringCodec.writeUsAsciiValue(m.publicKeyAlgorithm, out);
        // The key is encoded into a buffer first because the string's length prefix must be known
        // before its bytes. Only the first size() bytes are sent, because the buffer may hold
        // spare capacity.
        GrowableByteArray blob = new GrowableByteArray();
        publicKeyCodec.write(m.publicKey, blob);
        StringCodec.writeValue(blob.getBuffer(), 0, blob.size(), out);
    }
}
