package com.elrorio.inet.proxy.socks.protocol.v5.messages;

/**
 * Message of the SOCKS 5 protocol.
 */
public abstract class Message {
}
