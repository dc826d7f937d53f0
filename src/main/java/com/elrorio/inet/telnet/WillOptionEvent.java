package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host offers to enable an option (WILL).
 */
public class WillOptionEvent extends EventObject {

    private final TelnetOption option;

    /**
     * The option named by the host's WILL; answered with the client's send...Option methods.
     */
    public WillOptionEvent(Telnet source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
