package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * A <code>Telnet</code> client has read data from the host.
 */
public class TelnetDataReceivedEvent extends EventObject {

    private final String data;

    /**
     * The data is kept as given; TelnetTask appends it to what it has read.
     */
    public TelnetDataReceivedEvent(Telnet source, String data) {
        super(source);
        this.data = data;
    }

    /**
     * @return the data read, commands removed
     */
    public String getData() {
        return data;
    }
}
