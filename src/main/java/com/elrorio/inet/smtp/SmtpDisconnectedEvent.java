package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * Event of an <code>Smtp</code> client: it disconnected from the host.
 */
public class SmtpDisconnectedEvent extends EventObject {

    private final String hostname;

    public SmtpDisconnectedEvent(Object source, String hostname) {
        // EventObject rejects a null source with IllegalArgumentException. The hostname is not
        // checked.
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
