/*
 * Holds an SSH_FXP_READLINK request: the request id and the link path, both final and set only by
 * the constructor.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_READLINK: target of a symbolic link.
 */
public class SshFxpReadLink extends Message {

    public final int id;
    public final String path;

    public SshFxpReadLink(int id, String path) {
        this.id = id;
        this.path = path;
    }
}
