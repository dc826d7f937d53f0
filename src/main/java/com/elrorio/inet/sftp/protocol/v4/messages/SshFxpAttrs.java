package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_ATTRS: the attributes of a path or handle.
 */
public class SshFxpAttrs extends Message {

    /**
     * Id of the request this reply answers.
     */
    public final int id;
    public final FileAttributes attributes;

    /**
     * The attributes are stored as given, not copied.
     */
    public SshFxpAttrs(int id, FileAttributes attributes) {
        this.id = id;
        this.attributes = attributes;
    }
}
