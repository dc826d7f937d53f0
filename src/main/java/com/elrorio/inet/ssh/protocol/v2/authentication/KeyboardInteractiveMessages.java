package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.marshaling.MessageCodec;
import com.elrorio.util.Checks;

/**
 * The messages of keyboard-interactive authentication (RFC 4256): the shared answers, the requests, and
 * SSH_MSG_USERAUTH_INFO_REQUEST / SSH_MSG_USERAUTH_INFO_RESPONSE in place of the other methods' code 60.
 */
public class KeyboardInteractiveMessages implements MessageCodec.Factory {

    public static KeyboardInteractiveMessages defaultMessages() {
        return new KeyboardInteractiveMessages(PasswordPublicKeyAuthenticationMessages.defaultMessages());
    }

    private final MessageCodec.Factory requestMessages;

    public KeyboardInteractiveMessages(MessageCodec.Factory requestMessages) {
        Checks.checkNotNull(requestMessages);
        this.requestMessages = requestMessages;
    }

    @Override
    public MessageCodec update(MessageCodec codec) {
        // Applied after the request messages, so this entry replaces their code 60 one.
        return PasswordPublicKeyAuthenticationMessages.initKeyboardInteractiveEntry(requestMessages.update(codec));
    }
}
