/*
 * Holds a positive reply to a channel request and dispatches it to its own handler. Its only
 * content is the recipient channel.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Connection message (RFC 4254): SSH_MSG_CHANNEL_SUCCESS.
 */
public class SshMsgChannelSuccess extends Message<SshMsgChannelSuccess.Handler> {

    /**
     * The receiver's own number for the channel whose request is being answered.
     */
    public final int recipientChannel;

    public SshMsgChannelSuccess(int recipientChannel) {
        this.recipientChannel = recipientChannel;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, Connection<Message> connection) {
        // Passes this message and the connection it came from to the handler's single handle
        // method.
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "SshMsgChannelSuccess{" +
                "recipientChannel=" + recipientChannel +
                '}';
    }

    /**
     * A component that receives this message implements this interface; handlerClass returns it so
     * callers can match messages to handlers.
     */
    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelSuccess message, Connection<Message> connection);
    }
}
