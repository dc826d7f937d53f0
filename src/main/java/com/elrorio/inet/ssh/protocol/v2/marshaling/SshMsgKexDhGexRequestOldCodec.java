/*
 * Turns the body of the older group-exchange request into a message and back. The body is a single
 * uint32 n, and read consumes nothing after it.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequestOld;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgKexDhGexRequestOld} after its message code.
 */
public class SshMsgKexDhGexRequestOldCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        return new SshMsgKexDhGexRequestOld(
                Uint32Codec.readValue(in));
    }

    /**
     * If another message type reaches this codec, the cast throws ClassCastException before
     * anything is written.
     */
    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgKexDhGexRequestOld m = (SshMsgKexDhGexRequestOld) message;
        Uint32Codec.writeValue(m.n, out);
    }
}
