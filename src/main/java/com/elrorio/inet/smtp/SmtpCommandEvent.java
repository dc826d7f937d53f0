package com.elrorio.inet.smtp;

import java.util.EventObject;

/**
 * Event of an <code>Smtp</code> client: it sent a command.
 */
public class SmtpCommandEvent extends EventObject {

    private final String command;

    public SmtpCommandEvent(Object source, String command) {
        // EventObject rejects a null source with IllegalArgumentException. The command is not
        // checked.
        super(source);
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
