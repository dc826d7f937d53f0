package com.elrorio.inet.ipclient;

import java.util.EventListener;

/**
 * Told when an <code>IpClient</code> connects or disconnects.
 */
public interface IpClientListener extends EventListener {

    /**
     * Pop calls this on the connecting thread, only after login succeeded.
     */
    void connected(IpClientEvent event);

    void disconnected(IpClientEvent event);
}
