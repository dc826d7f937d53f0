/*
 * Immutable value for a disconnect message: a numeric reason code, a description and a language
 * tag. accept dispatches it to the Handler's handle method along with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Transport layer message (RFC 4253): SSH_MSG_DISCONNECT.
 */
public class SshMsgDisconnect extends Message<SshMsgDisconnect.Handler> {

    /**
     * A raw int, so any received code can be held whether or not a DisconnectReason matches it.
     */
    public final int reasonCode;
    public final String description;
    public final String languageTag;

    public SshMsgDisconnect(int reasonCode, String description, String languageTag) {
        this.reasonCode = reasonCode;
        this.description = description;
        this.languageTag = languageTag;
    }

    /**
     * Reads the numeric code from the DisconnectReason and delegates, so both constructors end
     * with the same three fields set.
     */
    public SshMsgDisconnect(DisconnectReason reason, String description, String languageTag) {
        this(reason.code, description, languageTag);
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
        return "SshMsgDisconnect{" +
                "reasonCode=" + reasonCode +
                ", description=" + '\'' + description + '\'' +
                ", languageTag=" + '\'' + languageTag + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgDisconnect message, Connection<Message> connection);
    }
}
