/*
 * Handles the type-specific part of a break channel request, a single uint32 length, through
 * SshMsgChannelRequestCodec.RequestCodec. The channel and the reply flag arrive as arguments to
 * read and are not written here.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestBreak;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgChannelRequestBreak}.
 */
public class SshMsgChannelRequestBreakCodec implements SshMsgChannelRequestCodec.RequestCodec {

    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        // The recipient channel and the reply flag pass through unchanged; only the length is
        // taken from the stream.
        return new SshMsgChannelRequestBreak(recipientChannel, wantReply,
                Uint32Codec.readValue(in));
    }

    @Override
    public void write(SshMsgChannelRequest message, OutputStream out) throws IOException {
        SshMsgChannelRequestBreak m = (SshMsgChannelRequestBreak) message;
        Uint32Codec.writeValue(m.length, out);
    }
}
