package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;

/**
 * SSH_MSG_CHANNEL_REQUEST (RFC 4254 section 5.4): the fields that every request type shares.
 */
public abstract class SshMsgChannelRequest<H extends Message.HandlerBase> extends Message<H> {

    public final int recipientChannel;
    /**
     * When false, the peer does not answer the request with success or failure.
     */
    public final boolean wantReply;

    protected SshMsgChannelRequest(int recipientChannel, boolean wantReply) {
        this.recipientChannel = recipientChannel;
        this.wantReply = wantReply;
    }
}
