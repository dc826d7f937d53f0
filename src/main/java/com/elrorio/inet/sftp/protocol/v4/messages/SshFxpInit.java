package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_INIT: the version the client speaks.
 */
public class SshFxpInit extends Message {

    public final int version;

    /**
     * The version the client asks for.
     */
    public SshFxpInit(int version) {
        this.version = version;
    }
}
