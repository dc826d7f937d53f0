/*
 * Turns a service-accept body into a message and back. The body is one service name, sent as an
 * SSH string in US-ASCII.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgServiceAccept;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgServiceAccept} after its message code.
 */
public class SshMsgServiceAcceptCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        return new SshMsgServiceAccept(
                StringCodec.readUsAsciiValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // Another message type fails this cast with ClassCastException, and the name is the only
        // field written.
        SshMsgServiceAccept m = (SshMsgServiceAccept) message;
        StringCodec.writeUsAsciiValue(m.serviceName, out);
    }
}
