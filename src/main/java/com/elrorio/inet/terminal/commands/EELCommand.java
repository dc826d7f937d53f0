/*
 * Erases part of the cursor's line whenever executed, ignoring any arguments, and sends a fixed
 * sequence with no parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EELCommand implements ControlCommand {

    private static final EELCommand instance = new EELCommand();

    public static final String CANONICAL_FORM = decode("");

    public static EELCommand getInstance() {
        return instance;
    }

    private EELCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        Screen screen = terminal.getScreen();

        // The range runs from the cursor's current column to the screen's last column, both read
        // at call time; only columns are passed and no row is given.
        screen.eraseLine(screen.getCursor().column(), screen.getMaxCol());
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        // Args are ignored; CANONICAL_FORM is sent unchanged every time.
        terminal.send(CANONICAL_FORM);
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // Position modulo 5 selects one of five masks for the XOR; the output is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 92;
                break;
            case 1:
                mask = 89;
                break;
            case 2:
                mask = 40;
                break;
            case 3:
                mask = 20;
                break;
            default:
                mask = 47;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
