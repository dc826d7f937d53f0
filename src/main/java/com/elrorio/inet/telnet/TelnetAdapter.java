/*
 * Implements every TelnetListener callback with an empty body, so a subclass such as TelnetTask
 * overrides only the events it needs and the rest are ignored.
 */
package com.elrorio.inet.telnet;

/**
 * A <code>TelnetListener</code> that does nothing; subclasses override the events they want.
 */
public class TelnetAdapter implements TelnetListener {

    public void connected(TelnetConnectedEvent event) {
    }

    public void disconnected(TelnetDisconnectedEvent event) {
    }

    public void doOption(DoOptionEvent event) {
    }

    public void dontOption(DontOptionEvent event) {
    }

    public void willOption(WillOptionEvent event) {
    }

    public void wontOption(WontOptionEvent event) {
    }

    public void doSubOption(DoSubOptionEvent event) {
    }

    /**
     * TelnetTask overrides this one to scan the data read for its prompts.
     */
    public void dataReceived(TelnetDataReceivedEvent event) {
    }
}
