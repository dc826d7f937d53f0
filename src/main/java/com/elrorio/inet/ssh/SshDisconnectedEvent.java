/*
 * Event for a closed connection, holding the host and port with its Ssh source. accept routes it
 * to the listener's disconnected method, which is how a listener tells it apart from the connected
 * event.
 */
package com.elrorio.inet.ssh;

public class SshDisconnectedEvent extends SshEvent {

	private String host;
	private int port;

	// Encoded text, decoded when the class is initialized
	private static final String[] strings = {
			decode(""), decode("")
	};

	/**
	 * Same per-character XOR over a five-key cycle as the connected event, with its own key
	 * values; applying it twice returns the input.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 101;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 94;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 34;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public SshDisconnectedEvent(Ssh ssh, String host, int port) {
		super(ssh);
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void accept(SshListener sshListener) {
		sshListener.disconnected(this);
	}

	@Override
	public String toString() {
		// A null host prints as "null" here, since string concatenation renders null that way.
		return strings[1] + host + strings[0] + port;
	}
}
