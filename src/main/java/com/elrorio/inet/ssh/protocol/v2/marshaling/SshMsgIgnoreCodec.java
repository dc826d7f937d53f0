/*
 * Reads and writes ignore messages, whose payload is a single string of arbitrary data that write
 * always emits and read may find absent.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgIgnore;
import com.elrorio.util.io.Codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgIgnoreCodec implements Codec<Message> {

    /**
     * Shared zero-length array standing for absent data.
     */
    private static final byte[] EMPTY_DATA = new byte[0];

    @Override
    public Message read(InputStream stream) throws IOException {
        try {
            // When MessageCodec.strict is false and the stream reports no available bytes, the
            // data field is treated as absent and empty data is used instead of reading.
            return new SshMsgIgnore(MessageCodec.strict || stream.available() > 0 ? StringCodec.readValue(stream) : EMPTY_DATA);
        } catch (EOFException e) {
            return new SshMsgIgnore(EMPTY_DATA);
        }
    }

    @Override
    public void write(Message message, OutputStream stream) throws IOException {
        SshMsgIgnore ignore = (SshMsgIgnore) message;
        StringCodec.writeValue(ignore.data, stream);
    }
}
