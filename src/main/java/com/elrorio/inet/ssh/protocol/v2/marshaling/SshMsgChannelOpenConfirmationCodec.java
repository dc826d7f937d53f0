/*
 * Converts the body of a channel open confirmation to and from SshMsgChannelOpenConfirmation. The
 * body is four uint32 fields in this order: recipient channel, sender channel, initial window size
 * and maximum packet size.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenConfirmation;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields of {@link SshMsgChannelOpenConfirmation} after its message code.
 */
public class SshMsgChannelOpenConfirmationCodec implements Codec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // The third field is read with readLongValue, so the window size is held as a long, like
        // the sizes Window works with; the other three fields use readValue. Left-to-right
        // argument evaluation keeps all four reads in wire order.
        return new SshMsgChannelOpenConfirmation(
                Uint32Codec.readValue(in),
                Uint32Codec.readValue(in),
                Uint32Codec.readLongValue(in),
                Uint32Codec.readValue(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        SshMsgChannelOpenConfirmation m = (SshMsgChannelOpenConfirmation) message;
        // Fields are written in the order read consumes them, so changing the order in only one
        // method breaks round trips.
        Uint32Codec.writeValue(m.recipientChannel, out);
        Uint32Codec.writeValue(m.senderChannel, out);
        Uint32Codec.writeValue(m.initialWindowSize, out);
        Uint32Codec.writeValue(m.maxPacketSize, out);
    }
}
