package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_HANDLE: the handle of an opened file or directory.
 */
public class SshFxpHandle extends Message {

    public final int id;
    public final byte[] handle;

    /**
     * The handle array is stored as given, not copied.
     */
    public SshFxpHandle(int id, byte[] handle) {
        this.id = id;
        this.handle = handle;
    }
}
