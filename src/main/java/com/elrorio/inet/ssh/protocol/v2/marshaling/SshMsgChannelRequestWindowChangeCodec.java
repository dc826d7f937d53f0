/*
 * Handles the type-specific part of a window-change channel request: four uint32 values giving the
 * terminal size as character width, row height, pixel width and pixel height.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgChannelRequestWindowChange}.
 */
public class SshMsgChannelRequestWindowChangeCodec implements SshMsgChannelRequestCodec.RequestCodec {

    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        // Left-to-right argument evaluation assigns the four reads to character width, row height,
        // pixel width and pixel height in wire order. The reply flag is not passed to the
        // constructor, so it is not kept.
        return new SshMsgChannelRequestWindowChange(recipientChannel,
                Uint32Codec.readValue(in),
                Uint32Codec.readValue(in),
                Uint32Codec.readValue(in),
                Uint32Codec.readValue(in));
    }

    @Override
    public void write(SshMsgChannelRequest message, OutputStream out) throws IOException {
        SshMsgChannelRequestWindowChange m = (SshMsgChannelRequestWindowChange) message;
        // The same four values go out in the same order read takes them, which is the layout
        // pty-req also uses for its dimensions.
        Uint32Codec.writeValue(m.terminalCharactersWidth, out);
        Uint32Codec.writeValue(m.terminalRowsHeight, out);
        Uint32Codec.writeValue(m.terminalPixelsWidth, out);
        Uint32Codec.writeValue(m.terminalPixelsHeight, out);
    }
}
