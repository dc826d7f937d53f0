/*
 * Supplies the type-specific part of a session channel open, which has no fields of its own. Read
 * builds the message from the shared values passed in, and write adds no bytes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgChannelOpenSession}.
 */
public class SshMsgChannelOpenSessionCodec implements SshMsgChannelOpenCodec.TypeCodec {

    @Override
    public SshMsgChannelOpen read(InputStream in, int senderChannel, long initialWindowSize, int maxPacketSize) throws IOException {
        // Nothing is read from the stream, so the bytes that follow are left for the next reader.
        return new SshMsgChannelOpenSession(senderChannel, initialWindowSize, maxPacketSize);
    }

    @Override
    public void write(SshMsgChannelOpen message, OutputStream out) throws IOException {
    }
}
