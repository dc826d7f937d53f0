/*
 * Marker for the message that switches to the newly agreed keys. It has no fields, so an instance
 * only signals, and accept hands it to the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Transport layer message (RFC 4253): SSH_MSG_NEWKEYS.
 */
public class SshMsgNewKeys extends Message<SshMsgNewKeys.Handler> {

    public SshMsgNewKeys() {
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
        // With no fields, this always yields SshMsgNewKeys{}.
        return "SshMsgNewKeys{" +
                "" +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgNewKeys message, Connection<Message> connection);
    }
}
