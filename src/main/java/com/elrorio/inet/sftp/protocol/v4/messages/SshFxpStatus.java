/*
 * Holds an SSH_FXP_STATUS reply: the request id, the numeric status code, the message text and the
 * language tag, in the order SshFxpStatusCodec reads them.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_STATUS: the result of a request.
 */
public class SshFxpStatus extends Message {

    public final int id;
    public final int code;
    public final String message;
    public final String languageTag;

    public SshFxpStatus(int id, int code, String message, String languageTag) {
        this.id = id;
        this.code = code;
        this.message = message;
        this.languageTag = languageTag;
    }
}
