package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * Moves the screen cursor up by a count, and writes the matching command text. execute reads the
 * count from params[0], and uses 1 when params is null or empty or the count is zero. send writes
 * CANONICAL_FORM without params; otherwise it inserts params[0] at character offset 2 of
 * CANONICAL_FORM. Later params entries are ignored in both methods.
 */
public class CUUCommand implements ControlCommand {

	public static final String CANONICAL_FORM = decode("");//$NON-NLS-1$
	private static final CUUCommand instance = new CUUCommand();

	public static final CUUCommand getInstance() {
		return instance;
	}
	
	private CUUCommand() {
	}

	@Override
	public void execute(int[] params, Terminal terminal) {
		// Example: {2} moves up 2, while {0} and null both move up 1. Negative counts are not
		// altered and go straight to moveUp.
		int length = (params == null) ? 0 : params.length;
		if (length > 0) {
			length = params[0];
		} else {
			length = 1;
		}
		if (length == 0) {
			length = 1;
		}
		terminal.getScreen().getCursor().moveUp(length);
	}
	
	@Override
	public void send(int[] params, Terminal terminal) {
		if ((params == null) || (params.length == 0)) {
			terminal.send(CANONICAL_FORM);
		} else {
			terminal.send(new StringBuffer(CANONICAL_FORM).insert(2, params[0]).toString());
		}		
	}

	// Reverses the XOR obfuscation of a string literal using a five-value repeating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 104;
					break;
				case 2:
					key = 23;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 33;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
