package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.ClassCodec;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;

/**
 * Writes and reads SOCKS 5 messages with the writer or reader registered for their class.
 */
public class MessageCodec extends ClassCodec<Message> {
}
