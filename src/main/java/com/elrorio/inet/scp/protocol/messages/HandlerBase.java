package com.elrorio.inet.scp.protocol.messages;

/**
 * Base of the handlers that a {@link Command} is dispatched to.
 */
public interface HandlerBase {
}
