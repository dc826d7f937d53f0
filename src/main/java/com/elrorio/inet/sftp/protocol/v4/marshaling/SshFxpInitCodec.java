/*
 * Converts the body of an init message, which holds only a 32-bit version number and, unlike the
 * other codecs here, no request id.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpInit;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the data of SSH_FXP_INIT.
 */
public class SshFxpInitCodec implements Codec<Message> {

    @Override
    public Message read(InputStream is) throws IOException {
        return new SshFxpInit(Uint32Codec.readValue(is));
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        SshFxpInit m = (SshFxpInit) message;
        // Only the version is written. MessageCodec adds the type byte and framing.
        Uint32Codec.writeValue(m.version, os);
    }
}
