package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * execute answers this command by sending the fixed response text, whatever the params. send
 * writes CANONICAL_FORM when there are no params. Otherwise it writes prefix, then every parameter
 * joined by ';', and a final 'c'. response and prefix are final and are assigned in the static
 * block at the end, during class initialization.
 */
public class DACommand implements ControlCommand {

	public static final String CANONICAL_FORM = decode("");//$NON-NLS-1$
	private static final DACommand instance = new DACommand();

    private static final String response;
    private static final String prefix;

	public static DACommand getInstance() {
		return instance;
	}

	private DACommand() {
	}

	@Override
	public void execute(int[] params, Terminal terminal) {
		terminal.send(response);
	}

	@Override
	public void send(int[] params, Terminal terminal) {
		// For example, {1, 2} yields prefix + "1;2c", and {6} yields prefix + "6c".
		if ((params == null) || (params.length == 0)) {
			terminal.send(CANONICAL_FORM);
		} else {
			StringBuffer buff = new StringBuffer(prefix);
			for (int i = 0; i < params.length; i++) {
				buff.append(params[i]);
				// Adds a separator after every parameter except the last, so no ';' comes directly
				// before the 'c'.
				if (i < params.length - 1) {
					buff.append(';');
				}
			}
			buff.append('c');
			terminal.send(buff.toString());
		}
	}

	// Reverses the XOR obfuscation of a string literal using a five-value repeating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 114;
					break;
				default:
					key = 36;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    static {
        // Both strings come from decode, so they exist before any instance method can run.
        response = decode("");//$NON-NLS-1$
        prefix = decode("");//$NON-NLS-1$
    }
}
