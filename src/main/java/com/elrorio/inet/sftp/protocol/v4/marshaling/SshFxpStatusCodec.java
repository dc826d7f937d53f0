/*
 * Turns the body of an SSH_FXP_STATUS reply into an SshFxpStatus and back. The body is a uint32
 * request id, a uint32 status code, a UTF-8 message and a UTF-8 language tag. write emits the
 * fields in the order that read takes them.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpStatus;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the data of SSH_FXP_STATUS.
 */
public class SshFxpStatusCodec implements Codec<Message> {

    @Override
    public Message read(InputStream is) throws IOException {
        // Java evaluates these arguments left to right, so the stream is consumed as id, status
        // code, message text and language tag, matching the constructor's parameter order;
        // reordering the arguments would misassign the fields.
        return new SshFxpStatus(
                Uint32Codec.readValue(is),
                Uint32Codec.readValue(is),
                StringCodec.readUtf8Value(is),
                StringCodec.readUtf8Value(is));
    }

    @Override
    public void write(Message message, OutputStream os) throws IOException {
        SshFxpStatus m = (SshFxpStatus) message;
        Uint32Codec.writeValue(m.id, os);
        Uint32Codec.writeValue(m.code, os);
        StringCodec.writeUtf8Value(m.message, os);
        StringCodec.writeUtf8Value(m.languageTag, os);
    }
}
