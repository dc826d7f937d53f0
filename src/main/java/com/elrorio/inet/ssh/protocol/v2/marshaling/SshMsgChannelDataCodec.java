/*
 * Converts a channel data body to and from SshMsgChannelData: a uint32 recipient channel followed
 * by a length-prefixed byte string.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelData;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes {@link SshMsgChannelData}; only the given range of its bytes is written.
 */
public class SshMsgChannelDataCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the channel number is read before the byte
        // string, matching the wire order.
        return new SshMsgChannelData(Uint32Codec.readValue(in), StringCodec.readValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgChannelData m = (SshMsgChannelData) message;
        Uint32Codec.writeValue(m.recipientChannel, out);
        // Only the range starting at offset and spanning length bytes is written, so a message can
        // point into a larger buffer; with offset 2 and length 3 over a 10-byte array, just bytes
        // 2 to 4 follow the length prefix.
        StringCodec.writeValue(m.data, m.offset, m.length, out);
    }
}
