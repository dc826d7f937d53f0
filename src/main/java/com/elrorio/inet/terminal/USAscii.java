package com.elrorio.inet.terminal;

/**
 * The US ASCII character set: every character is shown as it is.
 */
public class USAscii implements CharacterSet {

	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	private static final USAscii instance = new USAscii();

	public static USAscii getInstance() {
		return instance;
	}

	private USAscii() {
	}

	@Override
	public char encode(char ch) {
		return ch;
	}

}
