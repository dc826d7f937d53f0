/*
 * Turns a user-authentication failure body into a message and back: a US-ASCII name-list of
 * authentications followed by a single partial-success boolean.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.NameListCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthFailure;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgUserAuthFailure} after its message code.
 */
public class SshMsgUserAuthFailureCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The left-to-right argument order reads the name-list before the boolean, which matches
        // the order write uses.
        return new SshMsgUserAuthFailure(
                NameListCodec.readUsAsciiValue(in),
                BooleanCodec.readBoolean(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgUserAuthFailure m = (SshMsgUserAuthFailure) message;
        NameListCodec.writeUsAsciiValue(m.authentications, out);
        BooleanCodec.writeBoolean(m.partialSuccess, out);
    }
}
