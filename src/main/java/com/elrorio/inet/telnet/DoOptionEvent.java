package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host asks this end to enable an option (DO).
 */
public class DoOptionEvent extends EventObject {

    private final TelnetOption option;

    public DoOptionEvent(Telnet source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
