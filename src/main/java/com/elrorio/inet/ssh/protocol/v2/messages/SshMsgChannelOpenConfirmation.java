/*
 * Holds the reply that accepts a channel open request and dispatches it by double dispatch.
 * handlerClass names the Handler interface nested here, and accept calls that handler's handle
 * method with this message and the connection it came from.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Connection message (RFC 4254): SSH_MSG_CHANNEL_OPEN_CONFIRMATION.
 */
public class SshMsgChannelOpenConfirmation extends Message<SshMsgChannelOpenConfirmation.Handler> {

    /**
     * The peer's channel number, taken from the sender channel of the open request being answered.
     */
    public final int recipientChannel;
    /**
     * The channel number the confirming side assigns to its own end.
     */
    public final int senderChannel;
    /**
     * Held as a long so that unsigned uint32 window sizes above 2^31-1 stay positive.
     */
    public final long initialWindowSize;
    /**
     * Held as an int, unlike the window size.
     */
    public final int maxPacketSize;

    public SshMsgChannelOpenConfirmation(int recipientChannel, int senderChannel, long initialWindowSize, int maxPacketSize) {
        this.recipientChannel = recipientChannel;
        this.senderChannel = senderChannel;
        this.initialWindowSize = initialWindowSize;
        this.maxPacketSize = maxPacketSize;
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
        return "SshMsgChannelOpenConfirmation{" +
                "recipientChannel=" + recipientChannel +
                ", senderChannel=" + senderChannel +
                ", initialWindowSize=" + initialWindowSize +
                ", maxPacketSize=" + maxPacketSize +
                '}';
    }

    /**
     * A component that receives this message implements this interface; handlerClass returns it so
     * callers can match messages to handlers.
     */
    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenConfirmation message, Connection<Message> connection);
    }
}
