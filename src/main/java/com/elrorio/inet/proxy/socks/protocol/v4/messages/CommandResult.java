package com.elrorio.inet.proxy.socks.protocol.v4.messages;

/**
 * Result codes of a SOCKS 4 answer.
 */
public enum CommandResult {

    /**
     * Only the granted code has a constant; other codes have none.
     */
    REQUEST_GRANTED(90);

    public final int code;

    CommandResult(int code) {
        this.code = code;
    }
}
