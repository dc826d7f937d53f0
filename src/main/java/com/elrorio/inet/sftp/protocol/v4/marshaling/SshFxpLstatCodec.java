/*
 * Converts a link-stat request body: the request id, the path as a UTF-8 string, then a 32-bit
 * flags word.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpLstat;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the data of SSH_FXP_LSTAT.
 */
public class SshFxpLstatCodec implements Codec<Message> {

    @Override
    public Message read(InputStream is) throws IOException {
        // Java reads the arguments left to right, so the id comes first and the flags last,
        // matching the stream.
        return new SshFxpLstat(
                Uint32Codec.readValue(is),
                StringCodec.readUtf8Value(is),
                Uint32Codec.readValue(is));
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        SshFxpLstat m = (SshFxpLstat) message;
        // The same order is kept on write. Moving the path would misalign the flags.
        Uint32Codec.writeValue(m.id, os);
        StringCodec.writeUtf8Value(m.path, os);
        Uint32Codec.writeValue(m.flags, os);
    }
}
