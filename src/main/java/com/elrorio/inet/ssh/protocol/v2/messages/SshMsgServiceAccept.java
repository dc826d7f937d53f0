/*
 * Immutable value for the reply that accepts a requested service, carrying the service name.
 * accept passes it to the Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Transport layer message (RFC 4253): SSH_MSG_SERVICE_ACCEPT.
 */
public class SshMsgServiceAccept extends Message<SshMsgServiceAccept.Handler> {

    /**
     * Stored unchecked. Under RFC 4253 it echoes the name from the matching service request, for
     * example ssh-userauth.
     */
    public final String serviceName;

    public SshMsgServiceAccept(String serviceName) {
        this.serviceName = serviceName;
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
        // A null name prints as 'null'.
        return "SshMsgServiceAccept{" +
                "serviceName=" + '\'' + serviceName + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgServiceAccept message, Connection<Message> connection);
    }
}
