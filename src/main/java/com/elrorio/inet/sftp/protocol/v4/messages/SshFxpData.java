/*
 * Holds an SSH_FXP_DATA reply id and its bytes; the data array is kept as passed, not copied.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_DATA: bytes read from a file.
 */
public class SshFxpData extends Message {

    public final int id;
    public final byte[] data;

    public SshFxpData(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }
}
