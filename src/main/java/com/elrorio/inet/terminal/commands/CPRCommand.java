/*
 * Reports the cursor position. send reads the cursor from the terminal's screen and writes prefix,
 * then the row, a ';', the column and a trailing 'R'. For example, row 5 and column 12 give prefix
 * + "5;12R". execute does nothing, so receiving this command has no effect.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class CPRCommand implements ControlCommand {

	public static final String CANONICAL_FORM = decode("");//$NON-NLS-1$
	private static final CPRCommand instance = new CPRCommand();

    /**
     * Assigned only in the static block at the end, which runs during class initialization, so it
     * is set before any call to send.
     */
    private static final String prefix;

	public static final CPRCommand getInstance() {
		return instance;
	}
	
	private CPRCommand() {
	}
	
	@Override
	public void execute(int[] params, Terminal terminal) {
	}

	@Override
	public void send(int[] params, Terminal terminal) {
		Screen.Cursor cursor = terminal.getScreen().getCursor();
		// Row and column come from the cursor as they are, with no offset, and params are never
		// read.
		terminal.send(new StringBuffer(prefix).append(cursor.row()).append(';').append(cursor.column()).append('R').toString());
	}

	// Reverses the XOR obfuscation of a string literal using a five-value repeating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 46;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 109;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 17;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    static {
        // decode is a static method, so it can run here while the class initializes.
        prefix = decode("");//$NON-NLS-1$
    }
}
