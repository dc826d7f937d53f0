package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * <p>
 * RI (Reverse line feed) Use RI to cause the cursor to scroll down the display one line.
 */
public class RICommand implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");
    
    private static final RICommand instance = new RICommand();
    
    public static RICommand getInstance() {
        return instance;
    }
    
    private RICommand() {
    }
    
    @Override
    public void execute(int[] parameters, Terminal terminal) {
        terminal.getScreen().getCursor().scrollDown();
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
                mask = 115;
                break;
            case 1:
                mask = 20;
                break;
            case 2:
                mask = 54;
                break;
            case 3:
                mask = 53;
                break;
            default:
                mask = 57;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
