package com.elrorio.inet.proxy.socks.protocol.v4.messages;

/**
 * Answer of the proxy to a request; <code>result</code> is one of the {@link CommandResult} codes.
 */
public class CommandResponse extends Message {

    public final int result;

    /**
     * Any byte value is accepted; compare with CommandResult.REQUEST_GRANTED.code.
     */
    public CommandResponse(int result) {
        this.result = result;
    }
}
