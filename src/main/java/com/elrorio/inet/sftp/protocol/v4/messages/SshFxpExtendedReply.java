package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_EXTENDED_REPLY: the answer to an extended request.
 */
public abstract class SshFxpExtendedReply extends Message {

    public final int id;

    /**
     * Every extended reply carries the id of the request it answers.
     */
    protected SshFxpExtendedReply(int id) {
        this.id = id;
    }
}
