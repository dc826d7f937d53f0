/*
 * Handles the control command that switches a terminal to the USAscii character set, through one
 * shared, stateless instance. execute installs that character set on the terminal, and send writes
 * the command's fixed text to the terminal; both ignore their params. The text is built once,
 * during class initialization, by decode.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

public class AMCommand implements ControlCommand {

	public static final String CANONICAL_FORM = decode("");//$NON-NLS-1$
	
	/**
	 * Created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	private static final AMCommand instance = new AMCommand();

	public static AMCommand getInstance() {
		return instance;
	}
	
	private AMCommand() {
	}
	
	@Override
	public void execute(int[] params, Terminal terminal) {
		terminal.setCharSet(USAscii.getInstance());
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
			// The key depends only on position modulo five, so the key sequence repeats every five
			// characters; for example, character 7 uses the case 2 key.
			switch (i % 5) {
				case 0:
					key = 26;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 8;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
