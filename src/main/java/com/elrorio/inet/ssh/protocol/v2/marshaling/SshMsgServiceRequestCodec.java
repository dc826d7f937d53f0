/*
 * Turns a service-request body into a message and back. The body is one US-ASCII service name,
 * length-prefixed as an SSH string.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgServiceRequest;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgServiceRequest} after its message code.
 */
public class SshMsgServiceRequestCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        return new SshMsgServiceRequest(
                StringCodec.readUsAsciiValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // Only the name goes out. A message of any other class is rejected by this cast with
        // ClassCastException.
        SshMsgServiceRequest m = (SshMsgServiceRequest) message;
        StringCodec.writeUsAsciiValue(m.serviceName, out);
    }
}
