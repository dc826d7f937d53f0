package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host sent a subnegotiation of an option (SB ... SE).
 */
public class DoSubOptionEvent extends EventObject {

    private final TelnetOption option;

    public DoSubOptionEvent(Telnet source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
