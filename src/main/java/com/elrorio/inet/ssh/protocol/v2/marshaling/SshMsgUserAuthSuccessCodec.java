/*
 * Maps the bodiless user-auth success message to and from the wire. Reading builds a fresh message
 * without consuming input, and writing emits nothing.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthSuccess;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgUserAuthSuccess} after its message code.
 */
public class SshMsgUserAuthSuccessCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        return new SshMsgUserAuthSuccess();
    }

    /**
     * There is no cast here, so any message is accepted; it has no fields to write.
     */
    @Override
    public void write(Message message, OutputStream out) throws IOException {
    }
}
