/*
 * Immutable value for a channel window adjustment. It carries the recipient channel number and the
 * byte count to add to that channel's window, and accept hands the message straight to the
 * matching Handler together with the connection it came on.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Connection message (RFC 4254): SSH_MSG_CHANNEL_WINDOW_ADJUST.
 */
public class SshMsgChannelWindowAdjust extends Message<SshMsgChannelWindowAdjust.Handler> {

    public final int recipientChannel;
    /**
     * Held as a long because the wire field is an unsigned 32-bit count, and a value such as
     * 4294967295 would turn negative in an int.
     */
    public final long bytesToAdd;

    public SshMsgChannelWindowAdjust(int recipientChannel, long bytesToAdd) {
        this.recipientChannel = recipientChannel;
        this.bytesToAdd = bytesToAdd;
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
        return "SshMsgChannelWindowAdjust{" +
                "recipientChannel=" + recipientChannel +
                ", bytesToAdd=" + bytesToAdd +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelWindowAdjust message, Connection<Message> connection);
    }
}
