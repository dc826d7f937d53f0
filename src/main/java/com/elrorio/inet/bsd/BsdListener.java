package com.elrorio.inet.bsd;

import java.util.EventListener;

/** Told when an rexec client connects to and disconnects from its server. */
public interface BsdListener extends EventListener {

    /**
     * Each event names the remote host.
     */
    void connected(BsdConnectedEvent event);

    void disconnected(BsdDisconnectedEvent event);
}
