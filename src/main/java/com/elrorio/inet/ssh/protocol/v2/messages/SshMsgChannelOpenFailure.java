/*
 * Holds the refusal of a channel open request and dispatches it to its own nested handler. The
 * reason is stored as a raw int, so codes that no ChannelOpenFailureReason constant covers can
 * still be carried. The second constructor fills the code from an enum constant.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.network.connection.Connection;

/**
 * Connection message (RFC 4254): SSH_MSG_CHANNEL_OPEN_FAILURE.
 */
public class SshMsgChannelOpenFailure extends Message<SshMsgChannelOpenFailure.Handler> {

    public final int recipientChannel;
    /**
     * The raw reason number. For example, building from SSH_OPEN_CONNECT_FAILED stores 2.
     */
    public final int reasonCode;
    public final String description;
    /**
     * The language tag of the description text.
     */
    public final String languageTag;

    public SshMsgChannelOpenFailure(int recipientChannel, int reasonCode, String description, String languageTag) {
        this.recipientChannel = recipientChannel;
        this.reasonCode = reasonCode;
        this.description = description;
        this.languageTag = languageTag;
    }

    public SshMsgChannelOpenFailure(int recipientChannel, ChannelOpenFailureReason reason, String description, String languageTag) {
        // A null reason throws NullPointerException when reason.code is read.
        this(recipientChannel, reason.code, description, languageTag);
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
        return "SshMsgChannelOpenFailure{" +
                "recipientChannel=" + recipientChannel +
                ", reasonCode=" + reasonCode +
                ", description=" + '\'' + description + '\'' +
                ", languageTag=" + '\'' + languageTag + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenFailure message, Connection<Message> connection);
    }
}
