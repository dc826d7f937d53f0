package com.elrorio.inet.sftp.protocol.v4.messages;

/**
 * SSH_FXP_EXTENDED request of a type that no codec reads.
 */
public class SshFxpExtendedUnknown extends SshFxpExtended {

    public final String type;
    public final byte[] data;

    /**
     * type is the extension name the request carried. data holds its remaining bytes as read.
     */
    public SshFxpExtendedUnknown(int id, String type, byte[] data) {
        super(id);
        this.type = type;
        this.data = data;
    }
}
