/*
 * Holds a request to deliver a named signal to the process on a channel and dispatches it to its
 * own handler. The reply flag is not taken from the caller.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Channel request (RFC 4254 section 6): "signal", which wants no reply.
 */
public class SshMsgChannelRequestSignal extends SshMsgChannelRequest<SshMsgChannelRequestSignal.Handler> {

    /**
     * The signal name exactly as carried, without decoding or mapping.
     */
    public final String name;

    public SshMsgChannelRequestSignal(int recipientChannel, String name) {
        // The reply flag is fixed at false, so no caller can ask for a reply to this request.
        super(recipientChannel, false);
        this.name = name;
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
        return "SshMsgChannelRequestSignal{" +
                "recipientChannel=" + recipientChannel +
                ", name=" + '\'' + name + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestSignal message, Connection<Message> connection);
    }
}
