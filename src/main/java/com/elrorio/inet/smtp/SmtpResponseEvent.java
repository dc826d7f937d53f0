package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * Event of an <code>Smtp</code> client: it received a response.
 */
public class SmtpResponseEvent extends EventObject {

    private final String response;

    public SmtpResponseEvent(Object source, String response) {
        // EventObject rejects a null source with IllegalArgumentException. The response is not
        // checked.
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
