/*
 * Maps the request-failure message, which has no body, to and from the wire. Reading consumes
 * nothing and writing emits nothing.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgRequestFailure;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgRequestFailure} after its message code.
 */
public class SshMsgRequestFailureCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // Nothing is read here, so any bytes that follow stay in the stream.
        return new SshMsgRequestFailure();
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
    }
}
