/*
 * Holds an SSH_FXP_RENAME request: the request id, the source path and the destination path. The
 * constructor takes them in the order that SshFxpRenameCodec reads them.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_RENAME: renames a file or directory.
 */
public class SshFxpRename extends Message {

    public final int id;
    public final String oldPath;
    public final String newPath;

    public SshFxpRename(int id, String oldPath, String newPath) {
        this.id = id;
        this.oldPath = oldPath;
        this.newPath = newPath;
    }
}
