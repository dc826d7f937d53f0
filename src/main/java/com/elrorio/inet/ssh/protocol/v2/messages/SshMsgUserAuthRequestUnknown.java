/*
 * Holds an SSH_MSG_USERAUTH_REQUEST whose method has no codec of its own, keeping the method name
 * and its remaining bytes undecoded. accept passes it to the Handler overload for this type, and
 * handlerClass returns that interface's class.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.Arrays;

/**
 * Authentication message (RFC 4252): SSH_MSG_USERAUTH_REQUEST with a method that has no codec.
 */
public class SshMsgUserAuthRequestUnknown extends SshMsgUserAuthRequest<SshMsgUserAuthRequestUnknown.Handler> {

    public final String method;
    /**
     * The array given to the constructor is stored as it is, so later changes by the caller show
     * through here.
     */
    public final byte[] data;

    public SshMsgUserAuthRequestUnknown(String username, String serviceName, String method, byte[] data) {
        super(username, serviceName);
        this.method = method;
        this.data = data;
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
        // Arrays.toString prints each byte as a signed decimal: bytes 0x00 and 0xFF give [0, -1],
        // and a null array gives null.
        return "SshMsgUserAuthRequestUnknown{" +
                "username=" + '\'' + username + '\'' +
                ", serviceName=" + '\'' + serviceName + '\'' +
                ", method=" + '\'' + method + '\'' +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends HandlerBase {

        /**
         * accept calls this with the message itself and the connection that accept was given.
         */
        void handle(SshMsgUserAuthRequestUnknown message, Connection<Message> connection);
    }
}
