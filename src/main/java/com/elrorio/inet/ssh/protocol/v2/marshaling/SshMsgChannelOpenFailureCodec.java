/*
 * Converts the body of a channel open failure to and from SshMsgChannelOpenFailure. The uint32
 * recipient channel and reason code come first, then a description and a language tag as
 * length-prefixed strings.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenFailure;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgChannelOpenFailure} after its message code.
 */
public class SshMsgChannelOpenFailureCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The description is decoded as UTF-8 and the language tag as US-ASCII. Arguments are
        // evaluated left to right, so channel, reason, description and tag are read in wire order.
        return new SshMsgChannelOpenFailure(
                Uint32Codec.readValue(in),
                Uint32Codec.readValue(in),
                StringCodec.readUtf8Value(in),
                StringCodec.readUsAsciiValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgChannelOpenFailure m = (SshMsgChannelOpenFailure) message;
        Uint32Codec.writeValue(m.recipientChannel, out);
        Uint32Codec.writeValue(m.reasonCode, out);
        // Each string uses the same encoding here as in read, so a message that is written and
        // read back keeps its text.
        StringCodec.writeUtf8Value(m.description, out);
        StringCodec.writeUsAsciiValue(m.languageTag, out);
    }
}
