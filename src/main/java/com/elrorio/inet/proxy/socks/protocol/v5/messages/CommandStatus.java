package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * Status codes of a SOCKS 5 answer.
 */
public enum CommandStatus {

    /**
     * Only success has a constant; any other code has none.
     */
    SUCCEEDED(0);

    public final int code;

    CommandStatus(int code) {
        this.code = code;
    }
}
