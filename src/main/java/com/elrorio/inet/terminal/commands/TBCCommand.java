package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * TBC (Tab Clear)
 * <p>
 * Clears tab settings.  TBC takes the following parameters:
 * <p>
 * 0  - Clears a horizontal tab stop
 * 3  - Clears all tab stops
 * <p>
 * If no parameter is entered, TBC is equal to 0 (clears tab stop at cursor position only).
 */
public class TBCCommand implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");
    private static final String prefix = decode("");
    
    private static final TBCCommand instance = new TBCCommand();
    
    public static TBCCommand getInstance() {
        return instance;
    }
    
    private TBCCommand() {
    }
    
    @Override
    public void execute(int[] parameters, Terminal terminal) {
        if (parameters == null || parameters.length == 0) {
            clearTabStop(0, terminal);
            return;
        }
        
        for (int i = 0; i < parameters.length; i++) {
            clearTabStop(parameters[i], terminal);
        }
    }
    
    @Override
    public void send(int[] parameters, Terminal terminal) {
        if (parameters == null || parameters.length == 0) {
            terminal.send(CANONICAL_FORM);
            return;
        }
        
        StringBuffer buf = new StringBuffer(prefix);
        for (int i = 0; i < parameters.length; i++) {
            buf.append(parameters[i]);
            if (i < parameters.length - 1) {
                buf.append(';');
            }
        }
        buf.append('g');
        terminal.send(buf.toString());
    }
    
    
    private void clearTabStop(int mode, Terminal terminal) {
        switch (mode) {
        case 0:
            terminal.getScreen().getCursor().getCell().setTabstop(false);
            break;
        case 3:
            terminal.getScreen().clearTabs();
        }
    }

    // Stored strings are XOR-masked with a repeating five-value sequence
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 85;
                break;
            case 1:
                mask = 1;
                break;
            case 2:
                mask = 42;
                break;
            case 3:
                mask = 64;
                break;
            default:
                mask = 48;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
