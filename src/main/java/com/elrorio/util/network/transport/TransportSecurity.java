package com.elrorio.util.network.transport;

/**
 * <p>Security layer put on a transport connection.</p>
 */
public interface TransportSecurity extends ConnectionSecurer {
}
