/*
 * Base for protocol messages; each names its handler interface and calls that handler's method
 * from accept.
 */
package com.elrorio.inet.ssh.protocol.messages;

import com.elrorio.util.network.connection.Connection;

public abstract class Message<H extends Message.HandlerBase> {
	public int number;
	public static boolean pending;

	public abstract Class handlerClass();
	public abstract void accept(H handler, Connection<Message> connection);

	public interface HandlerBase {}
}
