package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.inet.proxy.socks.protocol.ClassCodec;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.Message;

/**
 * Writes and reads SOCKS 4 messages with the writer or reader registered for their class.
 */
public class MessageCodec extends ClassCodec<Message> {
}
