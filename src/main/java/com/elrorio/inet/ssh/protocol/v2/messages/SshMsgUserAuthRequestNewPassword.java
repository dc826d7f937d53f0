/*
 * Holds an SSH_MSG_USERAUTH_REQUEST that changes a password: the old and new password, on top of
 * the user name and service name that the superclass holds. accept passes the message to the
 * Handler overload for this exact type, and handlerClass returns that interface's class.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_REQUEST that changes the password.
 */
public class SshMsgUserAuthRequestNewPassword extends SshMsgUserAuthRequest<SshMsgUserAuthRequestNewPassword.Handler> {

    public final String oldPassword;
    public final String newPassword;

    public SshMsgUserAuthRequestNewPassword(String username, String serviceName, String oldPassword, String newPassword) {
        super(username, serviceName);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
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
        // Each string field is shown in single quotes, and a null field prints as 'null'.
        return "SshMsgUserAuthRequestNewPassword{" +
                "username=" + '\'' + username + '\'' +
                ", serviceName=" + '\'' + serviceName + '\'' +
                ", oldPassword=" + '\'' + oldPassword + '\'' +
                ", newPassword=" + '\'' + newPassword + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        /**
         * accept calls this with the message itself and the connection that accept was given.
         */
        void handle(SshMsgUserAuthRequestNewPassword message, Connection<Message> connection);
    }
}
