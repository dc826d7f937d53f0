/*
 * Handles the type-specific part of a subsystem channel request, the subsystem name as one
 * US-ASCII string. The channel and the reply flag are passed into read and are not written here.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSubsystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgChannelRequestSubsystem}.
 */
public class SshMsgChannelRequestSubsystemCodec implements SshMsgChannelRequestCodec.RequestCodec {

    @Override
    public SshMsgChannelRequest read(InputStream in, int recipientChannel, boolean wantReply) throws IOException {
        // Both the channel and the reply flag reach the message unchanged. This differs from the
        // exit-status and signal requests, whose constructors drop the flag.
        return new SshMsgChannelRequestSubsystem(recipientChannel, wantReply,
                StringCodec.readUsAsciiValue(in));
    }

    @Override
    public void write(SshMsgChannelRequest message, OutputStream out) throws IOException {
        SshMsgChannelRequestSubsystem m = (SshMsgChannelRequestSubsystem) message;
        StringCodec.writeUsAsciiValue(m.name, out);
    }
}
