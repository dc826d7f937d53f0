/*
 * Holds an SSH_FXP_CLOSE request id and its handle; the handle array is kept as passed, not
 * copied.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_CLOSE: closes a handle.
 */
public class SshFxpClose extends Message {

    public final int id;
    public final byte[] handle;

    public SshFxpClose(int id, byte[] handle) {
        this.id = id;
        this.handle = handle;
    }
}
