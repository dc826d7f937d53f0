/*
 * Holds a channel request whose type has no dedicated message class. It keeps the request type
 * name, the reply flag and an uninterpreted byte array, so a handler can still answer it, for
 * example with a failure when wantReply is true.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.Arrays;

/**
 * Channel request (RFC 4254 section 6): a type that has no codec.
 */
public class SshMsgChannelRequestUnknown extends SshMsgChannelRequest<SshMsgChannelRequestUnknown.Handler> {

    /**
     * The request type name exactly as received; it is kept because no specific class identifies
     * it.
     */
    public final String requestType;
    /**
     * The array is stored as given, not copied, so later changes made by the caller show through.
     */
    public final byte[] data;

    /**
     * The channel comes first and the type second in this parameter list, unlike the order of the
     * fields.
     */
    public SshMsgChannelRequestUnknown(int recipientChannel, String requestType, boolean wantReply, byte[] data) {
        super(recipientChannel, wantReply);
        this.requestType = requestType;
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
        return "SshMsgChannelRequestUnknown{" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", requestType=" + '\'' + requestType + '\'' +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestUnknown message, Connection<Message> connection);
    }
}
