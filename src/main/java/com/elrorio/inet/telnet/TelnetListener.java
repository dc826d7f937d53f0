package com.elrorio.inet.telnet;

import java.util.EventListener;

/**
 * Told of the events of a <code>Telnet</code> client. The option events are answered with the client's
 * <code>send...Option</code> methods.
 */
public interface TelnetListener extends EventListener {

    void connected(TelnetConnectedEvent event);

    void disconnected(TelnetDisconnectedEvent event);

    void doOption(DoOptionEvent event);

    void dontOption(DontOptionEvent event);

    void willOption(WillOptionEvent event);

    void wontOption(WontOptionEvent event);

    void doSubOption(DoSubOptionEvent event);

    /**
     * A TelnetTask of a running script is registered for this event only while it waits for its
     * prompts.
     */
    void dataReceived(TelnetDataReceivedEvent event);
}
