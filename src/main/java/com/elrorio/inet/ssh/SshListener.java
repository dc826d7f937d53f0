package com.elrorio.inet.ssh;

import java.util.EventListener;

/**
 * Receives the connect and disconnect events of an {@link Ssh} client and the data its session channel receives.
 */
public interface SshListener extends EventListener {

    void connected(SshConnectedEvent event);

    void disconnected(SshDisconnectedEvent event);

    /**
     * Only data[offset] up to data[offset + length - 1] belong to this call.
     */
    void dataReceived(Ssh ssh, byte[] data, int offset, int length);
}
