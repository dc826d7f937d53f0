/*
 * Turns the body of a group-exchange request into a message and back as three uint32 values,
 * written in the order min, n, max. Read and write must keep the same order, because the wire
 * carries no field names.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequest;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgKexDhGexRequest} after its message code.
 */
public class SshMsgKexDhGexRequestCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The arguments are evaluated left to right, so the first uint32 on the wire becomes the
        // first constructor argument.
        return new SshMsgKexDhGexRequest(
                Uint32Codec.readValue(in),
                Uint32Codec.readValue(in),
                Uint32Codec.readValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgKexDhGexRequest m = (SshMsgKexDhGexRequest) message;
        Uint32Codec.writeValue(m.min, out);
        Uint32Codec.writeValue(m.n, out);
        Uint32Codec.writeValue(m.max, out);
    }
}
