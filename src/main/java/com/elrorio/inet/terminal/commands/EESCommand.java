/*
 * Erases the screen by calling Screen.erase with the last row and column whenever executed,
 * ignoring arguments. send always emits the fixed CANONICAL_FORM with no parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EESCommand implements ControlCommand {

    private static final EESCommand instance = new EESCommand();

    public static final String CANONICAL_FORM = decode("");

    public static EESCommand getInstance() {
        return instance;
    }

    private EESCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        Screen screen = terminal.getScreen();

        // The end point comes from getMaxRow() and getMaxCol() at call time, so it follows the
        // screen's current size.
        screen.erase(screen.getMaxRow(), screen.getMaxCol());
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        // Args are ignored, so no parameterized form of this sequence is ever built.
        terminal.send(CANONICAL_FORM);
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // The XOR key cycles through five values by character index, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 63;
                break;
            case 1:
                mask = 57;
                break;
            case 2:
                mask = 79;
                break;
            case 3:
                mask = 37;
                break;
            default:
                mask = 111;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
