package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host refuses or disables an option (WONT).
 */
public class WontOptionEvent extends EventObject {

    private final TelnetOption option;

    /**
     * The option named by the host's WONT; answered with the client's send...Option methods.
     */
    public WontOptionEvent(Telnet source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
