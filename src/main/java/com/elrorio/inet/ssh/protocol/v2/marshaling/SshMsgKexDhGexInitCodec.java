/*
 * Converts the init message of Diffie-Hellman group exchange to and from SshMsgKexDhGexInit. Its
 * only field is the value e, encoded as an mpint.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexInit;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgKexDhGexInit} after its message code.
 */
public class SshMsgKexDhGexInitCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        return new SshMsgKexDhGexInit(
                MpintCodec.readValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgKexDhGexInit m = (SshMsgKexDhGexInit) message;
        // Write emits exactly the one mpint that read consumes.
        MpintCodec.writeValue(m.e, out);
    }
}
