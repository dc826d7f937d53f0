package com.elrorio.util.dispatch;

/**
 * A unit of work to dispatch; its class selects the handler together with a {@link MessageType}.
 */
public interface Request {
}
