package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.ClientSession;
import com.elrorio.util.network.bus.MessageBus;

/**
 * The client's side of one key exchange method (RFC 4253 section 7).
 */
public interface ClientKeyExchange {

    /**
     * Runs the exchange over the bus, after both SSH_MSG_KEXINIT messages, up to SSH_MSG_NEWKEYS.
     */
    KeyExchangeResult exchangeKeys(MessageBus<Message> messageBus, ClientSession session,
                                   HostKeyVerificationService hostKeyVerifier) throws Exception;
}
