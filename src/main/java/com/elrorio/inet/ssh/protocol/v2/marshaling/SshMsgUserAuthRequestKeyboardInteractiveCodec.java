/*
 * Handles the method-specific tail of a keyboard-interactive user-auth request: a US-ASCII
 * language tag, then a US-ASCII name-list of submethods. The user name and service name are read
 * elsewhere and passed in, and write emits only the tail.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.NameListCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestKeyboardInteractive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgUserAuthRequestKeyboardInteractive}.
 */
public class SshMsgUserAuthRequestKeyboardInteractiveCodec implements SshMsgUserAuthRequestCodec.MethodCodec {

    @Override
    public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException {
        // username and serviceName go into the message unchanged, and only the tag and submethods
        // come from the stream, in that order.
        return new SshMsgUserAuthRequestKeyboardInteractive(username, serviceName,
                StringCodec.readUsAsciiValue(in),
                NameListCodec.readUsAsciiValue(in));
    }

    @Override
    public void write(SshMsgUserAuthRequest message, OutputStream out) throws IOException {
        // Any other request method fails this cast with ClassCastException.
        SshMsgUserAuthRequestKeyboardInteractive m = (SshMsgUserAuthRequestKeyboardInteractive) message;
        StringCodec.writeUsAsciiValue(m.languageTag, out);
        NameListCodec.writeUsAsciiValue(m.submethods, out);
    }
}
