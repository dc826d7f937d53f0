/*
 * Delegates execution to the cursor's scrollUp and sends the fixed CANONICAL_FORM when sent,
 * ignoring arguments in both cases.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class INDCommand implements ControlCommand {

    private static final INDCommand instance = new INDCommand();

    public static final String CANONICAL_FORM = decode("");

    public static INDCommand getInstance() {
        return instance;
    }

    private INDCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        // All the work is done by scrollUp on the current cursor. The command keeps no
        // per-terminal state, so its single shared instance can serve any terminal passed in.
        terminal.getScreen().getCursor().scrollUp();
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        // The same sequence is sent regardless of args.
        terminal.send(CANONICAL_FORM);
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // Position modulo 5 picks the XOR mask for each character, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 86;
                break;
            case 1:
                mask = 6;
                break;
            case 2:
                mask = 26;
                break;
            case 3:
                mask = 95;
                break;
            default:
                mask = 9;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
