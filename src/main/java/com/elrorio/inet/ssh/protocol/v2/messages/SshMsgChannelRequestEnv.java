/*
 * Holds a request to set one environment variable on a channel, carrying the variable's name and
 * value, and dispatches it to its own nested handler.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Channel request (RFC 4254 section 6): "env".
 */
public class SshMsgChannelRequestEnv extends SshMsgChannelRequest<SshMsgChannelRequestEnv.Handler> {

    /**
     * The variable name, stored as given with no check made here.
     */
    public final String name;
    /**
     * The value to assign to the variable, stored as given.
     */
    public final String value;

    public SshMsgChannelRequestEnv(int recipientChannel, boolean wantReply, String name, String value) {
        super(recipientChannel, wantReply);
        this.name = name;
        this.value = value;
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
        // Both strings are printed in quotes, so an empty value shows as ''.
        return "SshMsgChannelRequestEnv{" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", name=" + '\'' + name + '\'' +
                ", value=" + '\'' + value + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestEnv message, Connection<Message> connection);
    }
}
