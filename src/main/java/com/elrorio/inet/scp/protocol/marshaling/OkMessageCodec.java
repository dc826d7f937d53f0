/*
 * OK is the single type byte 0, so both methods handle no body.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.inet.scp.protocol.messages.OkMessage;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The OK message is its type byte alone.
 */
public class OkMessageCodec extends CodecBase {

    @Override
    public Message read(InputStream in) {
        // MessageCodec has already read the type byte; nothing more is read.
        return new OkMessage();
    }

    @Override
    public void write(Message message, OutputStream out) {
    }
}
