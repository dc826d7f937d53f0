package com.elrorio.inet.sftp.protocol.v4.messages;

/**
 * SSH_FXP_EXTENDED_REPLY whose data is not yet read by a type codec.
 */
public class SshFxpExtendedReplyRaw extends SshFxpExtendedReply {

    public final byte[] data;

    /**
     * The data array is stored as given, not copied.
     */
    public SshFxpExtendedReplyRaw(int id, byte[] data) {
        super(id);
        this.data = data;
    }
}
