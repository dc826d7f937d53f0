/*
 * Converts a fatal error message to and from its text line.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A fatal error is a line of text after its type byte.
 */
public class FatalErrorMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        // The type byte is already consumed; readLine drops the line feed.
        return new FatalErrorMessage(readLine(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // Adds back the line feed; MessageCodec writes the type byte before this.
        out.write((((FatalErrorMessage) message).message + '\n').getBytes(StandardCharsets.UTF_8));
    }
}
