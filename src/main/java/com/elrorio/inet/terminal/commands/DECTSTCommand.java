/*
 * Emits an outgoing sequence ending in 'y'; executing a received one has no effect on the screen.
 * send picks one of two stored strings. With no arguments it sends the first alone; otherwise it
 * uses the second as a prefix, followed by the arguments joined with ';' and a closing 'y'.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class DECTSTCommand implements ControlCommand {

    private static final DECTSTCommand instance = new DECTSTCommand();

    public static final String CANONICAL_FORM = decode("");

    /**
     * Index 0 is the complete no-argument sequence and index 1 is the prefix for the parameterized
     * form; send depends on this order.
     */
    private static final String[] sequences = new String[] {
            decode(""),
            decode("") };

    public static DECTSTCommand getInstance() {
        return instance;
    }

    private DECTSTCommand() {
    }

    /**
     * The body is empty, so neither args nor terminal is read and nothing on the screen changes.
     */
    @Override
    public void execute(int[] args, Terminal terminal) {
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        if (args == null || args.length == 0) {
            terminal.send(sequences[0]);
            return;
        }
        StringBuffer seq = new StringBuffer(sequences[1]);
        // For args {2, 1} this appends "2;1", then the closing 'y'.
        for (int i = 0; i < args.length; i++) {
            seq.append(args[i]);
            if (i < args.length - 1) {
                seq.append(';');
            }
        }
        seq.append('y');
        terminal.send(seq.toString());
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // Masks repeat every five characters; the loop works in place on a copy of the input's
        // characters and returns the interned result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 94;
                break;
            case 1:
                mask = 82;
                break;
            case 2:
                mask = 30;
                break;
            case 3:
                mask = 86;
                break;
            default:
                mask = 40;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
