/*
 * Installs the special graphics character set as the terminal's G1 set when executed, and sends
 * the stored canonical form when sent. Neither method reads the parameters. One eagerly built
 * instance is shared through getInstance. The canonical form is produced at class load by
 * XOR-unmasking a stored literal with a repeating five-entry mask and interning the result.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

/**
 * <p>
 * SCS G1=SpecialGraphic
 */
public class SCSG10Command implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");
    
    private static final SCSG10Command instance = new SCSG10Command();
    
    public static SCSG10Command getInstance() {
        return instance;
    }
    
    private SCSG10Command() {
    }
    
    @Override
    public void execute(int[] parameters, Terminal terminal) {
        terminal.setG1(SpecialGraphic.getInstance());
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
                mask = 121;
                break;
            case 1:
                mask = 77;
                break;
            case 2:
                mask = 90;
                break;
            case 3:
                mask = 102;
                break;
            default:
                mask = 17;
                break;
            }
            // Index 9 gives 9 % 5 = 4, which falls to the default branch, so that char is XORed
            // with 17.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
