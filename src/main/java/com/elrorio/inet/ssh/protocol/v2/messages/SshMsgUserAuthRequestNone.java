/*
 * Holds an SSH_MSG_USERAUTH_REQUEST with method "none", which carries only the user name and
 * service name kept by the superclass. accept passes it to the Handler overload for this type, and
 * handlerClass returns that interface's class.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_REQUEST with the method "none".
 */
public class SshMsgUserAuthRequestNone extends SshMsgUserAuthRequest<SshMsgUserAuthRequestNone.Handler> {

    public SshMsgUserAuthRequestNone(String username, String serviceName) {
        super(username, serviceName);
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
        // The user name and service name are shown in single quotes, and a null prints as 'null'.
        return "SshMsgUserAuthRequestNone{" +
                "username=" + '\'' + username + '\'' +
                ", serviceName=" + '\'' + serviceName + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        /**
         * accept calls this with the message itself and the connection that accept was given.
         */
        void handle(SshMsgUserAuthRequestNone message, Connection<Message> connection);
    }
}
