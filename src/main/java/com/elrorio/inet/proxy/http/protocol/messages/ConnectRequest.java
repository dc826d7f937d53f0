package com.elrorio.inet.proxy.http.protocol.messages;

import com.elrorio.util.Checks;

/**
 * CONNECT request: asks the proxy to open a tunnel to host and port, optionally with credentials.
 */
public class ConnectRequest extends Message {

    public final String host;
    public final int port;
    public final String username;
    public final String password;

    /**
     * Only host is checked; a null username or password is stored as given, and port is not
     * range-checked.
     */
    public ConnectRequest(String host, int port, String username, String password) {
        Checks.checkNotNull(host);
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }
}
