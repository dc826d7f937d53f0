/*
 * Immutable value for the banner text sent during authentication, with its language tag. accept
 * passes it to the Handler with the connection it arrived on.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_BANNER.
 */
public class SshMsgUserAuthBanner extends Message<SshMsgUserAuthBanner.Handler> {

    /**
     * Kept as given, line breaks included; toString quotes it but does not escape them.
     */
    public final String message;
    public final String languageTag;

    public SshMsgUserAuthBanner(String message, String languageTag) {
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
        // Both strings appear in single quotes; null ones print as 'null'.
        return "SshMsgUserAuthBanner{" +
                "message=" + '\'' + message + '\'' +
                ", languageTag=" + '\'' + languageTag + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgUserAuthBanner message, Connection<Message> connection);
    }
}
