/*
 * Converts a debug message body to and from SshMsgDebug: a boolean display flag, the message text
 * as UTF-8, and a language tag as US-ASCII.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgDebug;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgDebug} after its message code.
 */
public class SshMsgDebugCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // Arguments are read left to right, so the flag comes first, then the text, then the tag.
        // This matches the order write uses, and each string keeps the same encoding on both
        // sides.
        return new SshMsgDebug(
                BooleanCodec.readBoolean(in),
                StringCodec.readUtf8Value(in),
                StringCodec.readUsAsciiValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgDebug m = (SshMsgDebug) message;
        BooleanCodec.writeBoolean(m.alwaysDisplay, out);
        StringCodec.writeUtf8Value(m.message, out);
        StringCodec.writeUsAsciiValue(m.languageTag, out);
    }
}
