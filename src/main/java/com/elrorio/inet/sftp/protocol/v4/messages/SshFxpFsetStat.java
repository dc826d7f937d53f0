/*
 * Holds an SSH_FXP_FSETSTAT request: the request id, the handle bytes as passed without a copy,
 * and a FileAttributes whose public fields stay mutable behind this final reference.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_FSETSTAT: sets the attributes of an open handle.
 */
public class SshFxpFsetStat extends Message {

    public final int id;
    public final byte[] handle;
    public final FileAttributes attributes;

    public SshFxpFsetStat(int id, byte[] handle, FileAttributes attributes) {
        this.id = id;
        this.handle = handle;
        this.attributes = attributes;
    }
}
