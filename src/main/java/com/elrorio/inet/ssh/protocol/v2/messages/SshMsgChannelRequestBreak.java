/*
 * Holds a break request for a channel, with the requested break length, and dispatches it to its
 * own handler. The channel number and reply flag are kept by SshMsgChannelRequest.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Channel request (RFC 4335): "break".
 */
public class SshMsgChannelRequestBreak extends SshMsgChannelRequest<SshMsgChannelRequestBreak.Handler> {

    /**
     * The break length carried in the request, in milliseconds per RFC 4335.
     */
    public final int length;

    public SshMsgChannelRequestBreak(int recipientChannel, boolean wantReply, int length) {
        // The recipient channel and reply flag are passed to the shared request base before the
        // length is set.
        super(recipientChannel, wantReply);
        this.length = length;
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
        return "SshMsgChannelRequestBreak{" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", length=" + length +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestBreak message, Connection<Message> connection);
    }
}
