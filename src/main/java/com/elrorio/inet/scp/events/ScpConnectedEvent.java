/*
 * Reports a completed connection with the server's host and port, and dispatches itself to a
 * listener's connected method.
 */
package com.elrorio.inet.scp.events;

/**
 * The client has connected to the server.
 */
public class ScpConnectedEvent extends ScpEvent {

    private final String host;
    private final int port;

    public ScpConnectedEvent(Object source, String host, int port) {
        super(source);
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void accept(ScpEventListener listener) {
        // Lets callers deliver any ScpEvent without checking its type.
        listener.connected(this);
    }
}
