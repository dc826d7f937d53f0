package com.elrorio.inet.smtp;

import java.util.EventListener;

/**
 * Told of the connection, the commands and the responses of an <code>Smtp</code> client.
 */
public interface SmtpListener extends EventListener {

    /**
     * An implementation that needs only one kind of event must still implement all four methods.
     */
    void connected(SmtpConnectedEvent event);

    void disconnected(SmtpDisconnectedEvent event);

    void commandSent(SmtpCommandEvent event);

    void responseReceived(SmtpResponseEvent event);
}
