/*
 * Marks a tab stop on the cell under the cursor when executed, and sends the fixed CANONICAL_FORM
 * when sent; arguments are ignored either way.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * Sets a tab stop at the current cursor position.
 */
public class HTSCommand implements ControlCommand {

    private static final HTSCommand instance = new HTSCommand();

    public static final String CANONICAL_FORM = decode("");

    public static HTSCommand getInstance() {
        return instance;
    }

    private HTSCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        // The flag is stored on the cell reached through the cursor at the moment of execution.
        // Repeating the command on the same cell just sets it to true again.
        terminal.getScreen().getCursor().getCell().setTabstop(true);
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        // Args are ignored, so the sent form never carries parameters.
        terminal.send(CANONICAL_FORM);
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // Masks cycle every five characters by index; the decoded string is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 2;
                break;
            case 1:
                mask = 103;
                break;
            case 2:
                mask = 98;
                break;
            case 3:
                mask = 95;
                break;
            default:
                mask = 88;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
