/*
 * Thrown by SshSession when waiting on a task ends by interruption or timeout; it keeps that task
 * and puts its end prompt timeout into the message.
 */
package com.elrorio.inet.ssh;

public class SshTaskTimeoutException extends SshException {

	private static final long serialVersionUID = 2159866950340366808L;

	private SshTask task;

	public SshTaskTimeoutException(SshTask task) {
		// strings is declared further down but is filled during class initialization, which
		// finishes before any constructor runs, so it is ready here.
		super(strings[1] + task.getEndPromptTimeout() + strings[0]);
		this.task = task;
	}

	public SshTask getTask() {
		return task;
	}

	// Encoded text, decoded when the class is initialized
	private static final String[] strings = {
			decode(""), decode("")
	};

	/**
	 * XORs each character with one of five keys picked by its index modulo five, then interns the
	 * result.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 29;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 9;
					break;
				default:
					key = 99;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
