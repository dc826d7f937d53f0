/*
 * Handles the type-specific part of an env channel request: a variable name followed by its value,
 * both UTF-8 strings. The recipient channel and the reply flag arrive as arguments to read, and
 * write leaves them out.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgChannelRequestEnv}.
 */
public class SshMsgChannelRequestEnvCodec implements SshMsgChannelRequestCodec.RequestCodec {

    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        // Left-to-right argument evaluation makes the first string read the name and the second
        // the value. Reversing the two would swap the pair without any error.
        return new SshMsgChannelRequestEnv(recipientChannel, wantReply,
                StringCodec.readUtf8Value(in),
                StringCodec.readUtf8Value(in));
    }

    @Override
    public void write(SshMsgChannelRequest message, OutputStream out) throws IOException {
        SshMsgChannelRequestEnv m = (SshMsgChannelRequestEnv) message;
        StringCodec.writeUtf8Value(m.name, out);
        StringCodec.writeUtf8Value(m.value, out);
    }
}
