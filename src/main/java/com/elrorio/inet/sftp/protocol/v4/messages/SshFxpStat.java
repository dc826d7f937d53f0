/*
 * Holds an SSH_FXP_STAT request: the request id, the path as text and a flags word, all set once
 * in the constructor.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_STAT: attributes of a path, following links.
 */
public class SshFxpStat extends Message {

    public final int id;
    public final String path;
    public final int flags;

    public SshFxpStat(int id, String path, int flags) {
        this.id = id;
        this.path = path;
        this.flags = flags;
    }
}
