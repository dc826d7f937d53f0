package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_OPEN: opens a file with the given flags and initial attributes.
 */
public class SshFxpOpen extends Message {

    public final int id;
    public final String filename;
    /**
     * Open flags; these are separate from attributes.flags.
     */
    public final int pflags;
    public final FileAttributes attributes;

    /**
     * The attributes are stored as given, not copied.
     */
    public SshFxpOpen(int id, String filename, int pflags, FileAttributes attributes) {
        this.id = id;
        this.filename = filename;
        this.pflags = pflags;
        this.attributes = attributes;
    }
}
