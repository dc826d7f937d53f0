/*
 * Reads a warning as the rest of its line, and writes it back as the text plus a newline in UTF-8.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.WarningMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A warning is a line of text after its type byte.
 */
public class WarningMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) throws IOException {
        return new WarningMessage(readLine(in));
    }

    @Override
    public void write(Message message, OutputStream out) throws IOException {
        // The cast means any message other than a WarningMessage fails here with
        // ClassCastException.
        out.write((((WarningMessage) message).message + '\n').getBytes(StandardCharsets.UTF_8));
    }
}
