/*
 * Erases within the cursor's line and emits the matching outgoing sequence. execute calls
 * eraseLine once per argument, or once with 0 if there are none. eraseLine turns 0, 1 and 2 into
 * column ranges for Screen.eraseLine. send builds the prefix, the ';'-joined arguments and a
 * closing 'K', or sends CANONICAL_FORM when there are no arguments.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class ELCommand implements ControlCommand {

    private static final ELCommand instance = new ELCommand();

    private static final String prefix = decode("");

    public static final String CANONICAL_FORM = decode("");

    public static ELCommand getInstance() {
        return instance;
    }

    private ELCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        int start = 0;
        // Null or empty args are treated as the single parameter 0.
        if (args == null || args.length == 0) {
            eraseLine(0, terminal);
            return;
        }

        // Each argument is applied in order, so args {1, 0} clears the columns before and after
        // the cursor in two calls.
        for (int i = start; i < args.length; i++) {
            eraseLine(args[i], terminal);
        }
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        if (args == null || args.length == 0) {
            terminal.send(CANONICAL_FORM);
            return;
        }

        // Args {1} produce the prefix followed by "1K".
        StringBuffer seq = new StringBuffer(prefix);
        for (int i = 0; i < args.length; i++) {
            seq.append(args[i]);
            if (i < args.length - 1) {
                seq.append(';');
            }
        }
        seq.append('K');
        terminal.send(seq.toString());
    }

    private void eraseLine(int param, Terminal terminal) {
        Screen screen = terminal.getScreen();

        // For example, with the cursor in column 7 of an 80-column screen: 0 erases columns 7 to
        // 80, 1 erases columns 1 to 7 (the cursor column included), and 2 erases columns 1 to 80.
        int startCol = screen.getCursor().column();
        int endCol = screen.getMaxCol();
        // Values other than 0, 1 and 2 fall through the switch and erase nothing.
        switch (param) {
        case 0:
            screen.eraseLine(startCol, endCol);
            break;
        case 1:
            screen.eraseLine(1, startCol);
            break;
        case 2:
            screen.eraseLine(1, endCol);
            break;
        }
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // Characters are XORed with a key that repeats every five positions, then interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 58;
                break;
            case 1:
                mask = 78;
                break;
            case 2:
                mask = 122;
                break;
            case 3:
                mask = 21;
                break;
            default:
                mask = 84;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
