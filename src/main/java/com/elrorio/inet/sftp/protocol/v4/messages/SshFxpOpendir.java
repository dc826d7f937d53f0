/*
 * Holds an SSH_FXP_OPENDIR request: the request id and the directory path, both final and set once
 * in the constructor.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_OPENDIR: opens a directory for listing.
 */
public class SshFxpOpendir extends Message {

    public final int id;
    public final String path;

    public SshFxpOpendir(int id, String path) {
        this.id = id;
        this.path = path;
    }
}
