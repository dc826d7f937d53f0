/*
 * Converts the body of an attrs reply to and from an SshFxpAttrs: the request id as a 32-bit
 * value, then the attribute block that FileAttributesCodec reads and writes. The type byte and
 * framing are left to MessageCodec.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpAttrs;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the data of SSH_FXP_ATTRS.
 */
public class SshFxpAttrsCodec implements Codec<Message> {

    @Override
    public Message read(InputStream is) throws IOException {
        return new SshFxpAttrs(Uint32Codec.readValue(is), FileAttributesCodec.readValue(is));
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        SshFxpAttrs m = (SshFxpAttrs) message;
        // The id is written before the attributes, the same order read consumes them.
        Uint32Codec.writeValue(m.id, os);
        FileAttributesCodec.writeValue(m.attributes, os);
    }
}
