/*
 * Handles the user-auth request method that has no fields after the common ones. Reading builds
 * the message from the passed user and service names alone, without touching the stream, and
 * writing adds nothing.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthRequestNone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgUserAuthRequestNone}.
 */
public class SshMsgUserAuthRequestNoneCodec implements SshMsgUserAuthRequestCodec.MethodCodec {

    @Override
    public SshMsgUserAuthRequest read(InputStream in, String username, String serviceName) throws IOException {
        return new SshMsgUserAuthRequestNone(username, serviceName);
    }

    @Override
    public void write(SshMsgUserAuthRequest message, OutputStream out) throws IOException {
    }
}
