package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

import java.util.List;

/**
 * The key exchange methods the client offers, by name, in the order it prefers them.
 */
public interface ClientKeyExchangeFactory {

    List<String> keyExchanges();

    /**
     * The name is one of those listed by keyExchanges.
     */
    ClientKeyExchange keyExchangeFor(String name);
}
