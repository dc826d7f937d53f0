package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.io.Codec;
import com.elrorio.util.io.bytes.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base of the codecs of the SCP messages, which read the rest of a message after its type byte.
 */
public abstract class CodecBase implements Codec<Message> {

    public static boolean deployMode;

    /** Reads up to the next line feed, which is dropped; the end of the stream throws {@link java.io.EOFException}. */
    protected static String readLine(InputStream in) throws IOException {
        // Bytes are collected first and decoded once, so multi-byte UTF-8 characters stay whole. A
        // carriage return before the line feed is kept.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (byte b = ByteCodec.readByte(in); b != '\n'; b = ByteCodec.readByte(in)) {
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
