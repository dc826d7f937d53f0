/*
 * Holds an SSH_FXP_REMOVE request: the request id and the file name to remove, both final and set
 * once.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_REMOVE: removes a file.
 */
public class SshFxpRemove extends Message {

    public final int id;
    public final String filename;

    public SshFxpRemove(int id, String filename) {
        this.id = id;
        this.filename = filename;
    }
}
