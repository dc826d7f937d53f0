/*
 * Turns on terminal modes named by numeric parameters, and builds the matching set sequence for
 * sending. execute hands each parameter, in array order, to setMode, which acts on three values
 * and ignores the rest. send emits either the stored canonical form or the stored prefix followed
 * by the semicolon-joined parameters and a trailing 'h'. It follows the same pattern as RMCommand
 * apart from the final character and the modes recognised. The single shared instance holds no
 * state beyond constants.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * <p>
 * SM (Set mode)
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
 * ?9                Interlace
 * ?40               Screen updates.  resets To comtinuous scroll mode
 * ?45               Auto line feed
 */
public class SMCommand implements ControlCommand {
    public static final String CANONICAL_FORM = decode("");
    private static final String prefix = decode("");
    
    private static final SMCommand instance = new SMCommand();
    
    public static SMCommand getInstance() {
        return instance;
    }
    
    private SMCommand() {
    }
    
    @Override
    public void execute(int[] parameters, Terminal terminal) {
        // With no parameters nothing is set, whereas send treats the same input by emitting the
        // canonical form.
        if (parameters == null || parameters.length <= 0) {
            return;
        }
        
        for (int i = 0; i < parameters.length; i++) {
            setMode(parameters[i], terminal);
        }
    }
    
    @Override
    public void send(int[] parameters, Terminal terminal) {
        if (parameters == null || parameters.length == 0) {
            terminal.send(CANONICAL_FORM);
            return;
        }
        // Parameters {20} give prefix + "20h", and {6, 7} give prefix + "6;7h", with no semicolon
        // after the last value.
        StringBuffer buf = new StringBuffer(prefix);
        for (int i = 0; i < parameters.length; i++) {
            buf.append(parameters[i]);
            if (i < parameters.length - 1) {
                buf.append(';');
            }
        }
        buf.append('h');
        terminal.send(buf.toString());
    }
    
    /**
     * Only 6, 7 and 20 change state here. Value 2, which RMCommand maps to installing VT52Set, has
     * no case and is ignored, as is any other value.
     */
    private void setMode(int mode, Terminal terminal) {
        switch (mode) {
        case 6:
            terminal.getScreen().setOriginMode(true);
            break;
        case 7:
            terminal.setAutoWrapMode(true);
            break;
        case 20:
            terminal.setLNMMode(true);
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
                mask = 74;
                break;
            case 1:
                mask = 72;
                break;
            case 2:
                mask = 83;
                break;
            case 3:
                mask = 81;
                break;
            default:
                mask = 113;
                break;
            }
            // XOR is its own inverse, and index i uses the mask for i % 5: index 8 gives 3 and
            // mask 81.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
