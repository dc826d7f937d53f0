/*
 * Turns a key-exchange-init body into a message and back, and in both directions stores on the
 * message a copy of the full payload: the code byte 20 followed by the body. Reading buffers all
 * remaining input first, then parses the 16-byte cookie, ten name-lists, the boolean and the
 * uint32 from that buffer. Writing builds the body in a growable buffer, records the payload from
 * it, then copies the buffer to the stream.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.NameListCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexInit;
import com.elrorio.util.IoHelper;
import com.elrorio.util.io.ByteArrayInput;
import com.elrorio.util.io.GrowableByteArray;
import com.elrorio.util.io.bytes.BooleanCodec;
import com.elrorio.util.io.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes {@link SshMsgKexInit} and keeps its payload in {@link SshMsgKexInit#rawData}.
 */
public class SshMsgKexInitCodec implements Codec<Message> {

    /**
     * This byte is put back in front of the body, because the stream this codec sees starts after
     * the message code.
     */
    public static final int CODE = 20;

    @Override
    public Message read(InputStream inputStream) throws IOException {
        // Everything left in the stream counts as the body, so any bytes past the reserved uint32
        // also end up in rawData.
        byte[] fields = IoHelper.readAllBytes(inputStream);
        InputStream in = new ByteArrayInput(fields);
        SshMsgKexInit message = new SshMsgKexInit(IoHelper.readFully(new byte[16], in),
                NameListCodec.readUsAsciiValue(in), NameListCodec.readUsAsciiValue(in),
                NameListCodec.readUsAsciiValue(in), NameListCodec.readUsAsciiValue(in),
                NameListCodec.readUsAsciiValue(in), NameListCodec.readUsAsciiValue(in),
                NameListCodec.readUsAsciiValue(in), NameListCodec.readUsAsciiValue(in),
                NameListCodec.readUsAsciiValue(in), NameListCodec.readUsAsciiValue(in),
                BooleanCodec.readBoolean(in), Uint32Codec.readValue(in));
        message.rawData = payload(fields, fields.length);
        return message;
    }

    @Override
    public void write(Message message, OutputStream outputStream) throws IOException {
        SshMsgKexInit m = (SshMsgKexInit) message;
        GrowableByteArray out = new GrowableByteArray();
        out.write(m.cookie);
        NameListCodec.writeUsAsciiValue(m.kexAlgorithms, out);
        NameListCodec.writeUsAsciiValue(m.serverHostKeyAlgorithms, out);
        NameListCodec.writeUsAsciiValue(m.encryptionAlgorithmsClientToServer, out);
        NameListCodec.writeUsAsciiValue(m.encryptionAlgorithmsServerToClient, out);
        NameListCodec.writeUsAsciiValue(m.macAlgorithmsClientToServer, out);
        NameListCodec.writeUsAsciiValue(m.macAlgorithmsServerToClient, out);
        NameListCodec.writeUsAsciiValue(m.compressionAlgorithmsClientToServer, out);
        NameListCodec.writeUsAsciiValue(m.compressionAlgorithmsServerToClient, out);
        NameListCodec.writeUsAsciiValue(m.languagesClientToServer, out);
        NameListCodec.writeUsAsciiValue(m.languagesServerToClient, out);
        BooleanCodec.writeBoolean(m.firstKexPacketFollows, out);
        Uint32Codec.writeValue(m.reserved, out);
        // The payload is recorded before the buffer goes to the stream, so rawData holds exactly
        // the bytes sent, with the code in front.
        m.rawData = payload(out.getBuffer(), out.size());
        out.writeTo(outputStream);
    }

    /**
     * Allocates length + 1 bytes, puts the code at index 0 and copies the first length bytes of
     * fields after it. For example, a 100-byte body gives a 101-byte payload; bytes past length in
     * a larger buffer are left out.
     */
    private static byte[] payload(byte[] fields, int length) {
        byte[] payload = new byte[length + 1];
        payload[0] = CODE;
        System.arraycopy(fields, 0, payload, 1, length);
        return payload;
    }
}
