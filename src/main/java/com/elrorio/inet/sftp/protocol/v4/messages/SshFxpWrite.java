/*
 * Holds an SSH_FXP_WRITE request: the request id, handle and data arrays kept as passed without
 * copying, and the 64-bit offset where the data goes.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_WRITE: writes data at offset.
 */
public class SshFxpWrite extends Message {

    public final int id;
    public final byte[] handle;
    public final long offset;
    public final byte[] data;

    public SshFxpWrite(int id, byte[] handle, long offset, byte[] data) {
        this.id = id;
        this.handle = handle;
        this.offset = offset;
        this.data = data;
    }
}
