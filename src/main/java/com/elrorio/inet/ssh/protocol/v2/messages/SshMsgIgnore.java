/*
 * Immutable holder for an ignore message's arbitrary bytes. accept dispatches it to the Handler
 * along with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.Arrays;

/**
 * Transport layer message (RFC 4253): SSH_MSG_IGNORE.
 */
public class SshMsgIgnore extends Message<SshMsgIgnore.Handler> {

    public final byte[] data;

    public SshMsgIgnore(byte[] data) {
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
        // Arrays.toString lists each byte as a signed decimal, so bytes 1 and -1 print as [1, -1],
        // and a null array prints as null.
        return "SshMsgIgnore{" +
                "data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgIgnore message, Connection<Message> connection);
    }
}
