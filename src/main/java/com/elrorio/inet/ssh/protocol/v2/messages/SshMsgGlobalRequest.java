package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;

/**
 * SSH_MSG_GLOBAL_REQUEST (RFC 4254 section 4): the fields that every request shares.
 */
public abstract class SshMsgGlobalRequest<H extends Message.HandlerBase> extends Message<H> {

    /**
     * When true, the peer must answer with SSH_MSG_REQUEST_SUCCESS or SSH_MSG_REQUEST_FAILURE.
     */
    public final boolean wantReply;

    protected SshMsgGlobalRequest(boolean wantReply) {
        this.wantReply = wantReply;
    }
}
