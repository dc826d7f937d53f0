/*
 * Holds a request to start a named subsystem on a channel and dispatches it to its own handler;
 * the channel number and reply flag come from SshMsgChannelRequest.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Channel request (RFC 4254 section 6): "subsystem".
 */
public class SshMsgChannelRequestSubsystem extends SshMsgChannelRequest<SshMsgChannelRequestSubsystem.Handler> {

    /**
     * The subsystem name, stored as received with no check made here.
     */
    public final String name;

    public SshMsgChannelRequestSubsystem(int recipientChannel, boolean wantReply, String name) {
        super(recipientChannel, wantReply);
        // The shared fields are set by the base class first, then the subsystem name is stored.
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
        return "SshMsgChannelRequestSubsystem{" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", name=" + '\'' + name + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestSubsystem message, Connection<Message> connection);
    }
}
