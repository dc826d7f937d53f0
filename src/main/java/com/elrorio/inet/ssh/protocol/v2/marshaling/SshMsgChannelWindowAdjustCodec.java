/*
 * Converts a window adjust body to and from SshMsgChannelWindowAdjust: the uint32 recipient
 * channel, then the uint32 count of bytes to add.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelWindowAdjust;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgChannelWindowAdjust} after its message code.
 */
public class SshMsgChannelWindowAdjustCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The byte count is read with readLongValue, so it is held as a long, the type that
        // Window.increase takes. The channel is read first because arguments are evaluated left to
        // right.
        return new SshMsgChannelWindowAdjust(
                Uint32Codec.readValue(in),
                Uint32Codec.readLongValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgChannelWindowAdjust m = (SshMsgChannelWindowAdjust) message;
        Uint32Codec.writeValue(m.recipientChannel, out);
        Uint32Codec.writeValue(m.bytesToAdd, out);
    }
}
