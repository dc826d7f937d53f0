/*
 * Converts an extended data body to and from SshMsgChannelExtendedData. The recipient channel and
 * the data type code come first as two uint32 values, then the payload as a length-prefixed byte
 * string.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelExtendedData;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes {@link SshMsgChannelExtendedData}; only the given range of its bytes is written.
 */
public class SshMsgChannelExtendedDataCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the three reads take the channel, the type
        // code and the payload in wire order. Swapping the two uint32 reads would compile and
        // quietly mix the two values up.
        return new SshMsgChannelExtendedData(Uint32Codec.readValue(in), Uint32Codec.readValue(in), StringCodec.readValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgChannelExtendedData m = (SshMsgChannelExtendedData) message;
        Uint32Codec.writeValue(m.recipientChannel, out);
        Uint32Codec.writeValue(m.dataTypeCode, out);
        // Only length bytes starting at offset are written, as in the plain data codec.
        StringCodec.writeValue(m.data, m.offset, m.length, out);
    }
}
