package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The host asks this end to disable an option (DONT).
 */
public class DontOptionEvent extends EventObject {

    private final TelnetOption option;

    public DontOptionEvent(Telnet source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    public TelnetOption getOption() {
        return option;
    }
}
