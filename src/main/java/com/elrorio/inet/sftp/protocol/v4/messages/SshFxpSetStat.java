/*
 * Holds an SSH_FXP_SETSTAT request: the request id, the path, and a FileAttributes whose public
 * fields stay mutable behind the final reference.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_SETSTAT: sets the attributes of a path.
 */
public class SshFxpSetStat extends Message {

    public final int id;
    public final String path;
    public final FileAttributes attributes;

    public SshFxpSetStat(int id, String path, FileAttributes attributes) {
        this.id = id;
        this.path = path;
        this.attributes = attributes;
    }
}
