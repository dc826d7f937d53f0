package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_READDIR: reads the next entries of an open directory.
 */
public class SshFxpReaddir extends Message {

    public final int id;
    public final byte[] handle;

    /**
     * The handle array is stored as given, not copied.
     */
    public SshFxpReaddir(int id, byte[] handle) {
        this.id = id;
        this.handle = handle;
    }
}
