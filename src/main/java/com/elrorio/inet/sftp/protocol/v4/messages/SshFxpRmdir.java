/*
 * Holds an SSH_FXP_RMDIR request: the request id and the directory path, both final and set once.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_RMDIR: removes a directory.
 */
public class SshFxpRmdir extends Message {

    public final int id;
    public final String path;

    public SshFxpRmdir(int id, String path) {
        this.id = id;
        this.path = path;
    }
}
