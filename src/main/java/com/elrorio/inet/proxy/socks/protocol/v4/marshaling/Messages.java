/*
 * Encodes the SOCKS 4 CONNECT request and decodes the proxy's eight-byte answer, and init
 * registers both on a MessageCodec so that its class-keyed write and read dispatch here.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.ConnectRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wire format of the SOCKS 4 messages.
 */
public final class Messages {

    private static final int VERSION = 4;
    private static final int COMMAND_CONNECT = 1;

    /**
     * Registers the writers and readers of the SOCKS 4 messages.
     *
     * @return the codec
     */
    public static MessageCodec init(MessageCodec codec) {
        codec.writer(ConnectRequest.class, Messages::writeConnectRequest);
        // Only this answer class is readable; the codec throws for any other class.
        codec.reader(CommandResponse.class, Messages::readCommandResponse);
        return codec;
    }

    // VN CD DSTPORT(2) DSTIP(4) USERID NUL
    private static void writeConnectRequest(ConnectRequest request, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(output);
        data.writeByte(VERSION);
        data.writeByte(COMMAND_CONNECT);
        // DataOutputStream writes the port big-endian in two bytes, keeping only its low 16 bits.
        data.writeShort(request.port);
        data.write(request.address.getAddress());
        // A null user ID sends no bytes, leaving only the NUL terminator.
        if (request.userId != null)
            data.write(request.userId.getBytes(StandardCharsets.ISO_8859_1));
        data.writeByte(0);
    }

    // VN(0) CD DSTPORT(2) DSTIP(4)
    private static CommandResponse readCommandResponse(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        // The version byte is read and discarded unchecked.
        data.readUnsignedByte();
        int result = data.readUnsignedByte();
        // Skips the port and address; a stream that ends early throws EOFException.
        data.readFully(new byte[6]);
        return new CommandResponse(result);
    }

    private Messages() {
    }
}
