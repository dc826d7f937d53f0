/*
 * Holds an SSH_MSG_USERAUTH_REQUEST with method "password": the password, plus the user name and
 * service name kept by the superclass. accept passes it to the Handler overload for this exact
 * type, and handlerClass returns that interface's class.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_REQUEST with the method "password".
 */
public class SshMsgUserAuthRequestPassword extends SshMsgUserAuthRequest<SshMsgUserAuthRequestPassword.Handler> {

    /**
     * Kept exactly as the constructor receives it, with no check for null or empty.
     */
    public final String password;

    public SshMsgUserAuthRequestPassword(String username, String serviceName, String password) {
        super(username, serviceName);
        this.password = password;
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
        // Each string field is quoted, and a null prints as 'null'.
        return "SshMsgUserAuthRequestPassword{" +
                "username=" + '\'' + username + '\'' +
                ", serviceName=" + '\'' + serviceName + '\'' +
                ", password=" + '\'' + password + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgUserAuthRequestPassword message, Connection<Message> connection);
    }
}
