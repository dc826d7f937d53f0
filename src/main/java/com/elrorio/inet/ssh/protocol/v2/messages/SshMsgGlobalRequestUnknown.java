/*
 * Holds a global request whose name has no codec. It keeps the name and the reply flag (stored in
 * the superclass) plus the undecoded request-specific bytes, and accept gives all of it to the
 * Handler with the connection.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

import java.util.Arrays;

/**
 * Connection message (RFC 4254): SSH_MSG_GLOBAL_REQUEST with a name that has no codec.
 */
public class SshMsgGlobalRequestUnknown extends SshMsgGlobalRequest<SshMsgGlobalRequestUnknown.Handler> {

    public final String requestName;
    /**
     * The bytes that follow the request name and reply flag. The array passed in is stored as is,
     * not copied.
     */
    public final byte[] data;

    public SshMsgGlobalRequestUnknown(String requestName, boolean wantReply, byte[] data) {
        super(wantReply);
        this.requestName = requestName;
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
        // Arrays.toString prints every byte in decimal, so a large payload makes a long log line.
        return "SshMsgGlobalRequestUnknown{" +
                "wantReply=" + wantReply +
                ", requestName=" + '\'' + requestName + '\'' +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgGlobalRequestUnknown message, Connection<Message> connection);
    }
}
