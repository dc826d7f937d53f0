/*
 * Switches the terminal to the SpecialGraphic character set when executed, and sends the fixed
 * CANONICAL_FORM when sent; both directions ignore their arguments.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

public class GMCommand implements ControlCommand {

    private static final GMCommand instance = new GMCommand();

    public static final String CANONICAL_FORM = decode("");

    public static GMCommand getInstance() {
        return instance;
    }

    private GMCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        // The shared SpecialGraphic instance replaces whatever set the terminal held, and nothing
        // here keeps or restores the previous one.
        terminal.setCharSet(SpecialGraphic.getInstance());
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        // No parameters are ever appended; the same string goes out for any args.
        terminal.send(CANONICAL_FORM);
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by index modulo 5, and the string
        // is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 122;
                break;
            case 1:
                mask = 120;
                break;
            case 2:
                mask = 119;
                break;
            case 3:
                mask = 52;
                break;
            default:
                mask = 1;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
