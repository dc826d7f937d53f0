/*
 * Applies and emits a top and bottom margin setting on the terminal's screen. execute reads up to
 * two numeric arguments and treats a missing or zero value as a default: row 1 for the top, the
 * screen's last row for the bottom. It passes the resulting pair to Screen.setMargins. send builds
 * the outgoing sequence from the prefix, the arguments joined by ';' and a final 'r'. One shared
 * instance, reached through getInstance, serves every caller and keeps no per-call state.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

public class DECSTBMCommand implements ControlCommand {

    private static final DECSTBMCommand instance = new DECSTBMCommand();

    private static final String prefix = decode("");

    public static final String CANONICAL_FORM = decode("");

    public static DECSTBMCommand getInstance() {
        return instance;
    }

    private DECSTBMCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        Screen screen = terminal.getScreen();

        // With no arguments the margins reset to the full screen, rows 1 through getMaxRow().
        if (args == null || args.length == 0) {
            screen.setMargins(1, screen.getMaxRow());
            return;
        }

        // Zero means default: args {0, 10} gives start 1 and end 10, while args {5} gives start 5
        // and end getMaxRow(). Any arguments after the second are ignored.
        int start = (args[0] == 0) ? 1 : args[0];
        int end = screen.getMaxRow();

        if (args.length > 1) {
            end = (args[1] == 0) ? screen.getMaxRow() : args[1];
        }

        screen.setMargins(start, end);
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        // Without arguments the fixed CANONICAL_FORM is sent instead of a built sequence.
        if (args == null || args.length == 0) {
            terminal.send(CANONICAL_FORM);
            return;
        }
        StringBuffer seq = new StringBuffer(prefix);
        // Separators go only between values, so args {3, 20} append "3;20" before the 'r'.
        for (int i = 0; i < args.length; i++) {
            seq.append(args[i]);
            if (i < args.length - 1) {
                seq.append(';');
            }
        }
        seq.append('r');
        terminal.send(seq.toString());
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // Each character is XORed with the mask picked by its index modulo 5, so the key restarts
        // every five characters. Interning lets equal decoded strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 29;
                break;
            case 1:
                mask = 113;
                break;
            case 2:
                mask = 118;
                break;
            case 3:
                mask = 60;
                break;
            default:
                mask = 44;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
