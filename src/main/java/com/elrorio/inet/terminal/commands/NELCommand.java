/*
 * Moves the cursor to the start of the following line when executed, and writes the stored
 * canonical form back through the terminal when sent. Neither method reads the parameters. One
 * instance is built eagerly and shared through getInstance, and the class has no state beyond its
 * constants. The canonical form is produced at class load by XOR-unmasking a stored literal.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 * <p>
 * NEL (Next Line) is used to put the cursor at the beginning of the next line.
 */
public class NELCommand implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");
    
    private static final NELCommand instance = new NELCommand();
    
    public static NELCommand getInstance() {
        return instance;
    }
    
    private NELCommand() {
    }
    
    @Override
    public void execute(int[] parameters, Terminal terminal) {
        Screen.Cursor cursor = terminal.getScreen().getCursor();
        // The scroll step runs before moveHome, and both act on the same cursor object fetched
        // once above.
        cursor.scrollUp();
        cursor.moveHome();
    }
    
    @Override
    public void send(int[] parameters, Terminal terminal) {
        terminal.send(CANONICAL_FORM);
    }

    // Stored strings are XOR-masked with a repeating five-value sequence
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends only on position modulo 5: index 7 gives 7 % 5 = 2, so that char is
            // XORed with 66.
            switch (i % 5) {
            case 0:
                mask = 39;
                break;
            case 1:
                mask = 25;
                break;
            case 2:
                mask = 66;
                break;
            case 3:
                mask = 40;
                break;
            default:
                mask = 56;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
