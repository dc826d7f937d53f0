/*
 * Puts the screen cursor at row 1, column 1, and writes the fixed CANONICAL_FORM text. Neither
 * execute nor send reads params, so any parameters passed in have no effect. The shared instance
 * holds no state, so one object serves every terminal.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CUHCommand implements ControlCommand {

	public static final String CANONICAL_FORM = decode("");//$NON-NLS-1$
	
	private static final CUHCommand instance = new CUHCommand();

	public static CUHCommand getInstance() {
		return instance;
	}
	
	private CUHCommand() {
	}

	@Override
	public void execute(int[] params, Terminal terminal) {
		// The target is always row 1, column 1, whatever params holds.
		terminal.getScreen().getCursor().moveTo(1, 1);
	}

	@Override
	public void send(int[] params, Terminal terminal) {
		terminal.send(CANONICAL_FORM);
	}

	// Reverses the XOR obfuscation of a string literal using a five-value repeating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 90;
					break;
				case 2:
					key = 26;
					break;
				case 3:
					key = 89;
					break;
				default:
					key = 17;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
