/*
 * Places the cursor at an absolute row and column, and writes the matching command text. execute
 * uses params[0] as the row and params[1] as the column, and a missing entry defaults to 1. send
 * writes CANONICAL_FORM when params is null or empty; otherwise it builds prefix, the row, an
 * optional ';' and column, and a trailing 'H'. prefix is set in the closing static block.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class CUPCommand implements ControlCommand {

	public static final String CANONICAL_FORM = decode("");//$NON-NLS-1$
	private static final CUPCommand instance = new CUPCommand();

    private static final String prefix;

	public static final CUPCommand getInstance() {
		return instance;
	}
	
	private CUPCommand() {
	}

	@Override
	public void execute(int[] params, Terminal terminal) {
		// Defaults apply only to missing entries. Unlike the relative cursor moves, a zero given
		// here is passed to moveTo as it is.
		int line = 1;
		int col = 1;
		if (params != null) {
			int length = params.length;
			if (length > 0) {
				line = params[0];
			}
			if (params.length > 1) {
				col = params[1];
			}
		}
		terminal.getScreen().getCursor().moveTo(line, col);
	}

	@Override
	public void send(int[] params, Terminal terminal) {
		if ((params == null) || (params.length == 0)) {
			terminal.send(CANONICAL_FORM);
			return;
		}
		// Traced: {3, 7} gives prefix + "3;7H", and {3} gives prefix + "3H". Entries after the
		// second are ignored.
		StringBuffer buff = new StringBuffer(prefix);
		if (params.length > 0) {
			buff.append(params[0]);
		}
		if (params.length > 1) {
			buff.append(';').append(params[1]);
		}
		buff.append('H');
		terminal.send(buff.toString());
	}

	// Reverses the XOR obfuscation of a string literal using a five-value repeating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 53;
					break;
				case 1:
					key = 64;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 74;
					break;
				default:
					key = 103;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

    static {
        prefix = decode("");//$NON-NLS-1$
    }
}
