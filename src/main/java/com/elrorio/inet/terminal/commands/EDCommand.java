/*
 * Erases parts of the screen in response to a request and emits the matching outgoing sequence.
 * execute runs eraseDisplay once per argument, or once with 0 when there are none. eraseDisplay
 * maps 0, 1 and 2 to the three Screen.erase calls. send assembles the prefix, the ';'-joined
 * arguments and a closing 'J', or sends CANONICAL_FORM when there are no arguments.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class EDCommand implements ControlCommand {

    private static final EDCommand instance = new EDCommand();

    private static final String prefix = decode("");

    public static final String CANONICAL_FORM = decode("");

    public static EDCommand getInstance() {
        return instance;
    }

    private EDCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        int start = 0;
        // Null or empty args are treated as the single parameter 0.
        if (args == null || args.length == 0) {
            eraseDisplay(0, terminal);
            return;
        }

        // Each argument is applied in turn, so args {1, 2} performs two erasures, and the second
        // runs on the screen as the first left it.
        for (int i = start; i < args.length; i++) {
            eraseDisplay(args[i], terminal);
        }
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        if (args == null || args.length == 0) {
            terminal.send(CANONICAL_FORM);
            return;
        }

        // Args {2} produce the prefix followed by "2J".
        StringBuffer seq = new StringBuffer(prefix);
        for (int i = 0; i < args.length; i++) {
            seq.append(args[i]);
            if (i < args.length - 1) {
                seq.append(';');
            }
        }
        seq.append('J');
        terminal.send(seq.toString());
    }

    private void eraseDisplay(int param, Terminal terminal) {
        Screen screen = terminal.getScreen();
        // Parameter 0 passes the screen's last row and column, 1 passes row 1 and column 1, and 2
        // calls the no-argument erase. Other values do nothing.
        switch (param) {
        case 0:
            screen.erase(screen.getMaxRow(), screen.getMaxCol());
            break;
        case 1:
            screen.erase(1, 1);
            break;
        case 2:
            screen.erase();
            break;
        }
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // The mask for position i is the (i % 5)th key value; each character is XORed and the
        // result interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 56;
                break;
            case 1:
                mask = 55;
                break;
            case 2:
                mask = 8;
                break;
            case 3:
                mask = 22;
                break;
            default:
                mask = 79;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
