/*
 * Holds a channel open request whose type has no dedicated message class. It keeps the type name
 * and an uninterpreted byte array, so a handler can still see and answer the request.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.Arrays;

/**
 * Connection message (RFC 4254): SSH_MSG_CHANNEL_OPEN of a type that has no codec.
 */
public class SshMsgChannelOpenUnknown extends SshMsgChannelOpen<SshMsgChannelOpenUnknown.Handler> {

    /**
     * The channel type name exactly as received; it is kept because no specific class identifies
     * it.
     */
    public final String channelType;
    /**
     * The array is stored as given, not copied, so later changes made by the caller show through.
     */
    public final byte[] data;

    public SshMsgChannelOpenUnknown(String channelType, int senderChannel, long initialWindowSize, int maxPacketSize, byte[] data) {
        super(senderChannel, initialWindowSize, maxPacketSize);
        this.channelType = channelType;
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
        return "SshMsgChannelOpenUnknown{" +
                "senderChannel=" + senderChannel +
                ", initialWindowSize=" + initialWindowSize +
                ", maxPacketSize=" + maxPacketSize +
                ", channelType=" + '\'' + channelType + '\'' +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenUnknown message, Connection<Message> connection);
    }
}
