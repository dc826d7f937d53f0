/*
 * Turns off terminal modes named by numeric parameters, and builds the matching reset sequence for
 * sending. execute walks the parameter array in order and hands each value to resetMode. resetMode
 * changes terminal or screen state for the values it recognises and ignores the rest. send either
 * emits the stored canonical form or joins the parameters with semicolons between the stored
 * prefix and a trailing 'l'. The single shared instance holds no fields beyond constants, so calls
 * do not depend on one another.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.VT52Set;

/**
 * RM (Reset mode)
 * <p>
 * Mode (ASCII)      Mode
 * 2                 Keyboard action
 * 4                 Insert/Replace
 * 12                Local echo on
 * 20                Newline
 * ?1                Cursor key
 * ?2                ANSI/VT52
 * ?3                Column
 * ?4                Scroll
 * ?5                Screen
 * ?6                Origin
 * ?7                Wraparound
 * ?8                Auto repeat
 * ?40               Screen updates.  Resets To comtinuous scroll mode
 * ?45               Auto line feed
 */
public class RMCommand implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");
    private static final String prefix = decode("");
    
    private static final RMCommand instance = new RMCommand();
    
    public static RMCommand getInstance() {
        return instance;
    }
    
    private RMCommand() {
    }
    
    @Override
    public void execute(int[] parameters, Terminal terminal) {
        // Null or empty parameters reset nothing here, whereas send treats the same input by
        // falling back to the canonical form.
        if (parameters == null || parameters.length <= 0) {
            return;
        }
        
        for (int i = 0; i < parameters.length; i++) {
            resetMode(parameters[i], terminal);
        }
    }
    
    @Override
    public void send(int[] parameters, Terminal terminal) {
        if (parameters == null || parameters.length == 0) {
            terminal.send(CANONICAL_FORM);
            return;
        }
        StringBuffer buf = new StringBuffer(prefix);
        // For {6, 7} the buffer becomes prefix + "6;7l": a semicolon follows every value except
        // the last, so a single value such as {20} gives prefix + "20l".
        for (int i = 0; i < parameters.length; i++) {
            buf.append(parameters[i]);
            if (i < parameters.length - 1) {
                buf.append(';');
            }
        }
        buf.append('l');
        terminal.send(buf.toString());
    }
    
    /**
     * Parameters arrive as plain ints. Value 2 replaces the terminal's whole command set with the
     * shared VT52Set instance, while 6, 7 and 20 each clear one flag. Any other value, such as 4,
     * matches no case and leaves the terminal unchanged.
     */
    private void resetMode(int mode, Terminal terminal) {
        switch (mode) {
        case 2:
            terminal.setCommandSet(VT52Set.getInstance());
            break;
        case 7:
            terminal.setAutoWrapMode(false);
            break;
        case 6:
            terminal.getScreen().setOriginMode(false);
            break;
        case 20:
            terminal.setLNMMode(false);
            break;
        }
    }

    // Stored strings are XOR-masked with a repeating five-value sequence
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 91;
                break;
            case 1:
                mask = 69;
                break;
            case 2:
                mask = 31;
                break;
            case 3:
                mask = 58;
                break;
            default:
                mask = 111;
                break;
            }
            // XOR with the same mask undoes itself, and index 5 wraps back to case 0 and reuses
            // mask 91.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
