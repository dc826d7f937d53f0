/*
 * Names each channel open failure reason; code is the number carried on the wire, and
 * SshMsgChannelOpenFailure reads it when built from a constant.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

/**
 * Reason codes of SSH_MSG_CHANNEL_OPEN_FAILURE (RFC 4254 section 5.1).
 */
public enum ChannelOpenFailureReason {

    SSH_OPEN_ADMINISTRATIVELY_PROHIBITED(1),
    SSH_OPEN_CONNECT_FAILED(2),
    SSH_OPEN_UNKNOWN_CHANNEL_TYPE(3),
    SSH_OPEN_RESOURCE_SHORTAGE(4);

    public final int code;

    ChannelOpenFailureReason(int code) {
        this.code = code;
    }
}
