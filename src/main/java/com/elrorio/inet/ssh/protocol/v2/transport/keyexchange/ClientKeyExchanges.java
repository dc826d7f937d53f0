/*
 * Adds named Diffie-Hellman key exchanges to a factory through its set method. initAll first adds
 * the two group-exchange entries, then calls initRequired, which adds group14 and group1. Each
 * method returns what set returns.
 */
package com.elrorio.inet.ssh.protocol.v2.transport.keyexchange;

/**
 * Registers the Diffie-Hellman key exchanges: group exchange (RFC 4419) and groups 14 and 1 (RFC 4253 section 8).
 */
public class ClientKeyExchanges {

    /**
     * Adds only the fixed-group exchanges: diffie-hellman-group14-sha1 and
     * diffie-hellman-group1-sha1.
     */
    public static ComponentClientKeyExchangeFactory initRequired(ComponentClientKeyExchangeFactory factory) {
        return factory.set(
                new ComponentClientKeyExchangeFactory.Entry("diffie-hellman-group14-sha1", DiffieHellmanClientKeyExchange.group14(true)),
                new ComponentClientKeyExchangeFactory.Entry("diffie-hellman-group1-sha1", DiffieHellmanClientKeyExchange.group1(true)));
    }

    public static ComponentClientKeyExchangeFactory initAll(ComponentClientKeyExchangeFactory factory) {
        // The group-exchange entries go in first, and the result of that set call is then passed
        // to initRequired.
        return initRequired(factory.set(
                new ComponentClientKeyExchangeFactory.Entry("diffie-hellman-group-exchange-sha256",
                        DiffieHellmanGroupClientKeyExchange.defaultExchange("SHA-256", true)),
                new ComponentClientKeyExchangeFactory.Entry("diffie-hellman-group-exchange-sha1",
                        DiffieHellmanGroupClientKeyExchange.defaultExchange("SHA-1", true))));
    }

    /**
     * Does exactly what initAll does.
     */
    public static ComponentClientKeyExchangeFactory initAllClient(ComponentClientKeyExchangeFactory factory) {
        return initAll(factory);
    }

    private ClientKeyExchanges() {
    }
}
