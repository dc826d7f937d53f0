/*
 * Holds an SSH_FXP_FSTAT request: the request id, the handle bytes kept without a copy, and a
 * flags word stored as given.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_FSTAT: attributes of an open handle.
 */
public class SshFxpFstat extends Message {

    public final int id;
    public final byte[] handle;
    public final int flags;

    public SshFxpFstat(int id, byte[] handle, int flags) {
        this.id = id;
        this.handle = handle;
        this.flags = flags;
    }
}
