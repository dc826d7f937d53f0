/*
 * Converts a disconnect message body to and from SshMsgDisconnect: a uint32 reason code, a UTF-8
 * description and a US-ASCII language tag.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDisconnect;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgDisconnect} after its message code.
 */
public class SshMsgDisconnectCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // Left-to-right argument evaluation reads the reason code before the two strings. The
        // description and the tag must keep their different encodings on both sides, or text
        // changes in a round trip.
        return new SshMsgDisconnect(
                Uint32Codec.readValue(in),
                StringCodec.readUtf8Value(in),
                StringCodec.readUsAsciiValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // Any other message type fails this cast with ClassCastException before a byte is written.
        SshMsgDisconnect m = (SshMsgDisconnect) message;
        Uint32Codec.writeValue(m.reasonCode, out);
        StringCodec.writeUtf8Value(m.description, out);
        StringCodec.writeUsAsciiValue(m.languageTag, out);
    }
}
