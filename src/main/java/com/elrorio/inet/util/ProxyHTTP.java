package com.elrorio.inet.util;

import com.elrorio.inet.proxy.ProxyService;

/**
 * HTTP proxy, through which the socket is opened with a CONNECT request.
 */
public class ProxyHTTP extends Proxy {

    public ProxyHTTP(String proxyHost, int proxyPort) {
        super(proxyHost, proxyPort);
    }

    @Override
    protected ProxyService service() {
        // Uses the library's default HTTP service from com.elrorio.inet.proxy.Proxy, not this
        // class.
        return com.elrorio.inet.proxy.Proxy.DEFAULT_HTTP;
    }
}
