/*
 * Groups the codec entries for the three server answers that any user-authentication request can
 * get, message numbers 51, 52 and 53, so each authentication method can add them to a session's
 * codec through init.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthBannerCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthFailureCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.SshMsgUserAuthSuccessCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthBanner;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthFailure;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthSuccess;

/**
 * The server's answers that every authentication method shares (RFC 4252 sections 5.1 to 5.4).
 */
public class AuthenticationMessages {

    public static final MessageCodec.Entry[] ENTRIES = {
            new MessageCodec.Entry(51, new SshMsgUserAuthFailureCodec(), SshMsgUserAuthFailure.class),
            new MessageCodec.Entry(52, new SshMsgUserAuthSuccessCodec(), SshMsgUserAuthSuccess.class),
            new MessageCodec.Entry(53, new SshMsgUserAuthBannerCodec(), SshMsgUserAuthBanner.class)
    };

    /**
     * Passes all three entries to the codec's set and returns what set returns, so the call can be
     * chained.
     */
    public static MessageCodec init(MessageCodec messageCodec) {
        return messageCodec.set(ENTRIES);
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private AuthenticationMessages() {
    }
}
