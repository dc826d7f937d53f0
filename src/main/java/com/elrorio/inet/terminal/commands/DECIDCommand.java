/*
 * Answers this command by sending a fixed response, and writes the command's own fixed text when
 * asked to send it. execute ignores params and always sends response. send ignores params and
 * always sends CANONICAL_FORM. Both strings are built by decode during class initialization, and
 * the static block fills in response.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class DECIDCommand implements ControlCommand {

	public static final String CANONICAL_FORM = decode("");//$NON-NLS-1$
	private static final DECIDCommand instance = new DECIDCommand();

    /**
     * Final and set only in the static block, so it is fixed for the life of the class.
     */
    private static final String response;

	public static DECIDCommand getInstance() {
		return instance;
	}

	private DECIDCommand() {
	}

	@Override
	public void execute(int[] params, Terminal terminal) {
		terminal.send(response);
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
					key = 64;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 77;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    static {
        // Runs after the CANONICAL_FORM and instance initializers, in textual order.
        response = decode("");//$NON-NLS-1$
    }
}
