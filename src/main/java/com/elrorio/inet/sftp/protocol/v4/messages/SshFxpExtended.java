package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_EXTENDED: a request that an extension of the protocol defines.
 */
public abstract class SshFxpExtended extends Message {

    public final int id;

    /**
     * Every extended request carries the request id. Subclasses add their own fields.
     */
    protected SshFxpExtended(int id) {
        this.id = id;
    }
}
