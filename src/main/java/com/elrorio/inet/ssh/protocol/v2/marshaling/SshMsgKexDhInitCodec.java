/*
 * Turns a Diffie-Hellman init body, the single multiple-precision integer e, into a message and
 * back, using the mpint format in both directions.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.MpintCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhInit;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgKexDhInit} after its message code.
 */
public class SshMsgKexDhInitCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        return new SshMsgKexDhInit(
                MpintCodec.readValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // Any other message type fails this cast with ClassCastException, and nothing reaches the
        // stream.
        SshMsgKexDhInit m = (SshMsgKexDhInit) message;
        MpintCodec.writeValue(m.e, out);
    }
}
