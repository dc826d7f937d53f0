package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgNewKeys;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgNewKeys} after its message code.
 */
public class SshMsgNewKeysCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The message has no fields, so read consumes nothing and write emits nothing after the
        // code.
        return new SshMsgNewKeys();
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
    }
}
