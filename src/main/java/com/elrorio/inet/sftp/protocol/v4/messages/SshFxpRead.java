/*
 * Holds an SSH_FXP_READ request: the request id, the handle bytes kept without a copy, a 64-bit
 * offset and a 32-bit length, all stored unchecked.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_READ: reads up to length bytes at offset.
 */
public class SshFxpRead extends Message {

    public final int id;
    public final byte[] handle;
    public final long offset;
    public final int length;

    public SshFxpRead(int id, byte[] handle, long offset, int length) {
        this.id = id;
        this.handle = handle;
        this.offset = offset;
        this.length = length;
    }
}
