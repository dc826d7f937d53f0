/*
 * Handles a shell channel request, which carries nothing beyond the channel and the reply flag.
 * Read builds the message from its arguments alone, and write emits no bytes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestShell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgChannelRequestShell}.
 */
public class SshMsgChannelRequestShellCodec implements SshMsgChannelRequestCodec.RequestCodec {

    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        // No bytes are taken from the stream here.
        return new SshMsgChannelRequestShell(recipientChannel, wantReply);
    }

    @Override
    public void write(SshMsgChannelRequest message, OutputStream out) throws IOException {
    }
}
