/*
 * Holds a request to start the default shell on a channel. It adds no fields beyond the channel
 * number and reply flag, and accept passes it to the Handler nested here.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Channel request (RFC 4254 section 6): "shell".
 */
public class SshMsgChannelRequestShell extends SshMsgChannelRequest<SshMsgChannelRequestShell.Handler> {

    public SshMsgChannelRequestShell(int recipientChannel, boolean wantReply) {
        // Only the shared request fields are stored; the request carries nothing else.
        super(recipientChannel, wantReply);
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
        // Both inherited fields are printed, because this request has no fields of its own.
        return "SshMsgChannelRequestShell{" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestShell message, Connection<Message> connection);
    }
}
