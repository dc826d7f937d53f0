/*
 * Handles the type-specific tail of a direct-tcpip channel open: the host and port to connect to,
 * then the originator address and port. The fields shared by every open type arrive as arguments
 * to read, and write emits only these four fields. This lets the codec plug into
 * SshMsgChannelOpenCodec through its TypeCodec interface.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpen;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelOpenDirectTcpIp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the fields that are particular to {@link SshMsgChannelOpenDirectTcpIp}.
 */
public class SshMsgChannelOpenDirectTcpIpCodec implements SshMsgChannelOpenCodec.TypeCodec {

    @Override
    public SshMsgChannelOpen read(InputStream in, int senderChannel, long initialWindowSize, int maxPacketSize) throws IOException {
        // The host and the originator are read as US-ASCII strings and each port as a uint32.
        // Left-to-right argument evaluation keeps the four reads in wire order: host, port,
        // originator, port.
        return new SshMsgChannelOpenDirectTcpIp(senderChannel, initialWindowSize, maxPacketSize,
                StringCodec.readUsAsciiValue(in),
                Uint32Codec.readValue(in),
                StringCodec.readUsAsciiValue(in),
                Uint32Codec.readValue(in));
    }

    @Override
    public void write(SshMsgChannelOpen message, OutputStream out) throws IOException {
        // Write mirrors read field for field. A message of another open type fails this cast with
        // ClassCastException.
        SshMsgChannelOpenDirectTcpIp m = (SshMsgChannelOpenDirectTcpIp) message;
        StringCodec.writeUsAsciiValue(m.hostToConnect, out);
        Uint32Codec.writeValue(m.portToConnect, out);
        StringCodec.writeUsAsciiValue(m.originatorAddress, out);
        Uint32Codec.writeValue(m.originatorPort, out);
    }
}
