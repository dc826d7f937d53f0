/*
 * Immutable value for a keyboard-interactive authentication request. It has user and service names
 * checked by the superclass, plus a language tag and a list of submethods, and accept passes it to
 * the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.List;

/**
 * Keyboard-interactive request (RFC 4256).
 */
public class SshMsgUserAuthRequestKeyboardInteractive extends SshMsgUserAuthRequest<SshMsgUserAuthRequestKeyboardInteractive.Handler> {

    /**
     * Unlike username and serviceName, neither field is checked for null.
     */
    public final String languageTag;
    /**
     * Held as the list passed in. RFC 4256 lets it be empty, which leaves the choice to the
     * server.
     */
    public final List<String> submethods;

    public SshMsgUserAuthRequestKeyboardInteractive(String username, String serviceName, String languageTag, List<String> submethods) {
        // The superclass checks and stores username and serviceName before the two fields below
        // are set.
        super(username, serviceName);
        this.languageTag = languageTag;
        this.submethods = submethods;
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
        return "SshMsgUserAuthRequestKeyboardInteractive{" +
                "username=" + '\'' + username + '\'' +
                ", serviceName=" + '\'' + serviceName + '\'' +
                ", languageTag=" + '\'' + languageTag + '\'' +
                ", submethods=" + submethods +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgUserAuthRequestKeyboardInteractive message, Connection<Message> connection);
    }
}
