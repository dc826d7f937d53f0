package com.elrorio.inet.sftp.protocol.v3.messages;

/**
 * Error codes of the SSH_FXP_STATUS reply, version 3 of the SFTP protocol.
 */
public enum StatusCode {

    SSH_FX_OK(0),
    SSH_FX_EOF(1),
    SSH_FX_NO_SUCH_FILE(2),
    SSH_FX_PERMISSION_DENIED(3),
    SSH_FX_FAILURE(4),
    SSH_FX_BAD_MESSAGE(5),
    SSH_FX_NO_CONNECTION(6),
    SSH_FX_CONNECTION_LOST(7),
    SSH_FX_OP_UNSUPPORTED(8);

    /**
     * This is the value sent on the wire. Here it equals each constant's ordinal.
     */
    public final int code;

    StatusCode(int code) {
        this.code = code;
    }
}
