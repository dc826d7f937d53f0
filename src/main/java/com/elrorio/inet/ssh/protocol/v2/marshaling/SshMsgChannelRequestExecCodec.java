/*
 * Handles the type-specific part of an exec channel request, the command as one UTF-8 string. The
 * recipient channel and the reply flag arrive as arguments to read and are not part of what write
 * emits.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgChannelRequestExec}.
 */
public class SshMsgChannelRequestExecCodec implements SshMsgChannelRequestCodec.RequestCodec {

    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        // The command is decoded as UTF-8, and write uses the same encoding, so a command that is
        // written and read back keeps its characters.
        return new SshMsgChannelRequestExec(recipientChannel, wantReply,
                StringCodec.readUtf8Value(in));
    }

    @Override
    public void write(SshMsgChannelRequest message, OutputStream out) throws IOException {
        SshMsgChannelRequestExec m = (SshMsgChannelRequestExec) message;
        StringCodec.writeUtf8Value(m.command, out);
    }
}
