package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * Answer of the proxy to a request; <code>status</code> is one of the {@link CommandStatus} codes.
 */
public class CommandResponse extends Message {

    public final int status;

    /**
     * Raw reply byte from 0 to 255; compare with CommandStatus codes.
     */
    public CommandResponse(int status) {
        this.status = status;
    }
}
