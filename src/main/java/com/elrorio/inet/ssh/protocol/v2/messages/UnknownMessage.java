/*
 * Holds a message whose number no codec entry matched, keeping the code and its raw bytes. accept
 * passes it to the Handler overload for this type, and handlerClass returns that interface's
 * class.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.Arrays;

/**
 * A message whose code has no entry in the message codec.
 */
public class UnknownMessage extends Message<UnknownMessage.Handler> {

    public final int code;
    /**
     * The array given to the constructor is stored as it is, without a copy.
     */
    public final byte[] data;

    public UnknownMessage(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, Connection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // The code prints in decimal, and the bytes print as signed decimals through
        // Arrays.toString.
        return "UnknownMessage{" +
                "code=" + code +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(UnknownMessage message, Connection<Message> connection);
    }
}
