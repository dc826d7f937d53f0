/*
 * Handles the control command that makes VT100Set the terminal's command set, through one
 * stateless singleton. execute swaps the command set the terminal uses from then on. send writes
 * the fixed CANONICAL_FORM text, and neither method reads params. CANONICAL_FORM is computed by
 * decode during class initialization, before getInstance can be reached.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.VT100Set;

public class ANSICommand implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");

    /**
     * Built when the class loads, and the private constructor below keeps it the only instance.
     */
    private static final ANSICommand instance = new ANSICommand();

    public static ANSICommand getInstance() {
        return instance;
    }

    private ANSICommand() {
    }

    @Override
    public void execute(int[] params, Terminal terminal) {
        terminal.setCommandSet(VT100Set.getInstance());
    }

    @Override
    public void send(int[] params, Terminal terminal) {
        terminal.send(CANONICAL_FORM);
    }

    // Reverses the XOR obfuscation of a string literal using a five-value repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Each character is XORed with the key for its position modulo five; for example,
            // positions 0, 5 and 10 all use 111.
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one pooled String object.
        return new String(chars).intern();
    }
}
