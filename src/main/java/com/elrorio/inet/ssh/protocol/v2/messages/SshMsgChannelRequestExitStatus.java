/*
 * Holds the exit status of a remote command for a channel and dispatches it to its own handler.
 * Unlike most requests, it takes no reply flag from its caller.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Channel request (RFC 4254 section 6): "exit-status", which wants no reply.
 */
public class SshMsgChannelRequestExitStatus extends SshMsgChannelRequest<SshMsgChannelRequestExitStatus.Handler> {

    /**
     * The exit status exactly as carried in the request.
     */
    public final int exitStatus;

    public SshMsgChannelRequestExitStatus(int recipientChannel, int exitStatus) {
        // The reply flag is fixed at false here, so no caller can ask for a reply to this request.
        super(recipientChannel, false);
        this.exitStatus = exitStatus;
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
        return "SshMsgChannelRequestExitStatus{" +
                "recipientChannel=" + recipientChannel +
                ", exitStatus=" + exitStatus +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestExitStatus message, Connection<Message> connection);
    }
}
