/*
 * Installs the US ASCII character set as the terminal's G1 set when executed, and sends the stored
 * canonical form when sent. Neither method reads the parameters. One eagerly built instance is
 * shared through getInstance. The canonical form is produced at class load by XOR-unmasking a
 * stored literal with a repeating five-entry mask and interning the result.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

/**
 * <p>
 * SCS G1=Ascii
 */
public class SCSG1BCommand implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");
    
    private static final SCSG1BCommand instance = new SCSG1BCommand();
    
    public static SCSG1BCommand getInstance() {
        return instance;
    }
    
    private SCSG1BCommand() {
    }
    
    @Override
    public void execute(int[] parameters, Terminal terminal) {
        terminal.setG1(USAscii.getInstance());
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
            switch (i % 5) {
            case 0:
                mask = 40;
                break;
            case 1:
                mask = 115;
                break;
            case 2:
                mask = 109;
                break;
            case 3:
                mask = 101;
                break;
            default:
                mask = 89;
                break;
            }
            // Index 6 gives 6 % 5 = 1, so that char is XORed with 115, and XOR with the same mask
            // restores it.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
