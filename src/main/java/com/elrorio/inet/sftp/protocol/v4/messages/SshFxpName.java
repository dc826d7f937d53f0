/*
 * Holds an SSH_FXP_NAME reply. The entries array is stored as passed, so its order and length are
 * the caller's.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_NAME: names with their attributes.
 */
public class SshFxpName extends Message {

    public final int id;
    public final NameEntry[] entries;

    public SshFxpName(int id, NameEntry[] entries) {
        this.id = id;
        this.entries = entries;
    }
}
