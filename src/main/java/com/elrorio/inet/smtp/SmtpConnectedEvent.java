package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * Event of an <code>Smtp</code> client: it connected to the host.
 */
public class SmtpConnectedEvent extends EventObject {

    private final String hostname;

    public SmtpConnectedEvent(Object source, String hostname) {
        // EventObject rejects a null source with IllegalArgumentException. The hostname is not
        // checked.
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
