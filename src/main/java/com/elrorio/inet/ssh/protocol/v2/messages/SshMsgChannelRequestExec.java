/*
 * Holds a request to run one command on a channel and dispatches it to its own handler; the
 * channel number and reply flag come from SshMsgChannelRequest.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Channel request (RFC 4254 section 6): "exec".
 */
public class SshMsgChannelRequestExec extends SshMsgChannelRequest<SshMsgChannelRequestExec.Handler> {

    /**
     * The command text, kept exactly as received without splitting or escaping.
     */
    public final String command;

    public SshMsgChannelRequestExec(int recipientChannel, boolean wantReply, String command) {
        super(recipientChannel, wantReply);
        this.command = command;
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
        return "SshMsgChannelRequestExec{" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", command=" + '\'' + command + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestExec message, Connection<Message> connection);
    }
}
