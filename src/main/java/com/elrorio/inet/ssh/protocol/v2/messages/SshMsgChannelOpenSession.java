/*
 * Holds a request to open an interactive session channel. It adds no fields to those
 * SshMsgChannelOpen keeps, and accept passes it to the Handler nested here.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Connection message (RFC 4254): SSH_MSG_CHANNEL_OPEN of the type "session".
 */
public class SshMsgChannelOpenSession extends SshMsgChannelOpen<SshMsgChannelOpenSession.Handler> {

    public SshMsgChannelOpenSession(int senderChannel, long initialWindowSize, int maxPacketSize) {
        // The sender channel, window size and maximum packet size are all stored by the
        // superclass.
        super(senderChannel, initialWindowSize, maxPacketSize);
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
        // Only the inherited fields are printed, because this message has no fields of its own.
        return "SshMsgChannelOpenSession{" +
                "senderChannel=" + senderChannel +
                ", initialWindowSize=" + initialWindowSize +
                ", maxPacketSize=" + maxPacketSize +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenSession message, Connection<Message> connection);
    }
}
