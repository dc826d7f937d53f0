/*
 * Turns a user-authentication banner body into a message and back: the banner text as a UTF-8
 * string, then a language tag as a US-ASCII string.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthBanner;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgUserAuthBanner} after its message code.
 */
public class SshMsgUserAuthBannerCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The two strings use different charsets. The arguments are evaluated left to right, so
        // the text is read first and decoded as UTF-8 before the tag.
        return new SshMsgUserAuthBanner(
                StringCodec.readUtf8Value(in),
                StringCodec.readUsAsciiValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgUserAuthBanner m = (SshMsgUserAuthBanner) message;
        StringCodec.writeUtf8Value(m.message, out);
        StringCodec.writeUsAsciiValue(m.languageTag, out);
    }
}
