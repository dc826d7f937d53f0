/*
 * Holds an SSH_FXP_SYMLINK request. linkPath comes before targetPath in the constructor, the same
 * order SshFxpSymLinkCodec reads and writes them.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_SYMLINK: creates a symbolic link.
 */
public class SshFxpSymLink extends Message {

    public final int id;
    public final String linkPath;
    public final String targetPath;

    public SshFxpSymLink(int id, String linkPath, String targetPath) {
        this.id = id;
        this.linkPath = linkPath;
        this.targetPath = targetPath;
    }
}
