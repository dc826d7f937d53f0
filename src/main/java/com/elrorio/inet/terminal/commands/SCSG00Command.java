/*
 * Installs the special graphics character set as the terminal's G0 set when executed, and sends
 * the stored canonical form when sent. Neither method reads the parameters. One eagerly built
 * instance is shared through getInstance. The canonical form is produced at class load by
 * XOR-unmasking a stored literal with a repeating five-entry mask and interning the result.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

/**
 * <p>
 * SCS G0=SpecialGraphic
 */
public class SCSG00Command implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");
    
    private static final SCSG00Command instance = new SCSG00Command();
    
    public static SCSG00Command getInstance() {
        return instance;
    }
    
    private SCSG00Command() {
    }
    
    @Override
    public void execute(int[] parameters, Terminal terminal) {
        terminal.setG0(SpecialGraphic.getInstance());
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
                mask = 105;
                break;
            case 1:
                mask = 22;
                break;
            case 2:
                mask = 77;
                break;
            case 3:
                mask = 10;
                break;
            default:
                mask = 65;
                break;
            }
            // Index 5 wraps to case 0 and reuses mask 105, so the mask sequence repeats every five
            // chars.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
