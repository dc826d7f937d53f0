/*
 * Immutable value for a debug message: a display flag, the text and its language tag. accept calls
 * back the Handler's handle method with this message and the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Transport layer message (RFC 4253): SSH_MSG_DEBUG.
 */
public class SshMsgDebug extends Message<SshMsgDebug.Handler> {

    /**
     * Mirrors the wire flag that asks the receiver to display the text.
     */
    public final boolean alwaysDisplay;
    public final String message;
    public final String languageTag;

    public SshMsgDebug(boolean alwaysDisplay, String message, String languageTag) {
        this.alwaysDisplay = alwaysDisplay;
        this.message = message;
        this.languageTag = languageTag;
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
        // Wraps both strings in single quotes, so a null text prints as 'null' and an empty one as
        // ''.
        return "SshMsgDebug{" +
                "alwaysDisplay=" + alwaysDisplay +
                ", message=" + '\'' + message + '\'' +
                ", languageTag=" + '\'' + languageTag + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgDebug message, Connection<Message> connection);
    }
}
