/*
 * Checked exception for SSH failures; wrap turns other throwables into this type.
 */
package com.elrorio.inet.ssh;

public class SshException extends Exception {

	private static final long serialVersionUID = 7563401463035256135L;

	/**
	 * While SshScriptEvent.state is zero, a throwable that is not already an SshException gets
	 * wrapped; otherwise it is returned by cast.
	 */
	public static SshException wrap(Throwable throwable) {
		if (SshScriptEvent.state == 0) {
			if (!(throwable instanceof SshException)) {
				return new SshException(throwable);
			}
		}
		return (SshException) throwable;
	}

	public SshException() {
	}

	public SshException(String message) {
		super(message);
	}

	public SshException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Uses the cause's message, or its toString when the message is null.
	 */
	public SshException(Throwable cause) {
		this(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}
}
