/*
 * Base for user-authentication requests. It holds the user name and service name that every method
 * shares, passing each through Checks.checkNotNull before storing it. The keyboard-interactive
 * subclass adds its own fields on top.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Checks;

/**
 * SSH_MSG_USERAUTH_REQUEST (RFC 4252 section 5): the fields that every method shares.
 */
public abstract class SshMsgUserAuthRequest<H extends Message.HandlerBase> extends Message<H> {

    public final String username;
    public final String serviceName;

    protected SshMsgUserAuthRequest(String username, String serviceName) {
        Checks.checkNotNull(username);
        this.username = username;
        Checks.checkNotNull(serviceName);
        this.serviceName = serviceName;
    }
}
