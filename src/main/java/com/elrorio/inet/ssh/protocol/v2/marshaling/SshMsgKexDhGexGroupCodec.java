/*
 * Converts the group message of Diffie-Hellman group exchange to and from SshMsgKexDhGexGroup: the
 * prime p and the generator g, each encoded as an mpint.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexGroup;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgKexDhGexGroup} after its message code.
 */
public class SshMsgKexDhGexGroupCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The first mpint read becomes p and the second becomes g, because arguments are evaluated
        // left to right. Write must also keep p before g.
        return new SshMsgKexDhGexGroup(
                MpintCodec.readValue(in),
                MpintCodec.readValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgKexDhGexGroup m = (SshMsgKexDhGexGroup) message;
        MpintCodec.writeValue(m.p, out);
        MpintCodec.writeValue(m.g, out);
    }
}
