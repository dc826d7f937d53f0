/*
 * Opens proxied sockets over SOCKS 5 by handing Proxy's connect the shared SOCKS5 service.
 */
package com.elrorio.inet.util;

import com.elrorio.inet.proxy.ProxyService;

/**
 * SOCKS 5 proxy.
 */
public class ProxySOCKS5 extends Proxy {

    public ProxySOCKS5(String proxyHost, int proxyPort) {
        super(proxyHost, proxyPort);
    }

    @Override
    protected ProxyService service() {
        return com.elrorio.inet.proxy.Proxy.DEFAULT_SOCKS5;
    }
}
