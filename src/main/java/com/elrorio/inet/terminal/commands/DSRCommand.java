/*
 * Handles status requests. execute answers each numeric argument in order by sending a reply
 * through the terminal. Argument 5 is answered with the second stored sequence, and argument 6 is
 * delegated to CPRCommand's shared instance with no arguments. Any other value, and null or empty
 * arguments, produce no reply. send builds the outgoing request from a prefix, the ';'-joined
 * arguments and a closing 'n'.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class DSRCommand implements ControlCommand {

    private static final DSRCommand instance = new DSRCommand();

    public static final String CANONICAL_FORM = decode("");

    /**
     * Index 0 is the prefix for outgoing requests and index 1 is the fixed reply to status code 5.
     */
    private static final String[] sequences = new String[] {
            decode(""),
            decode("")
    };

    public static DSRCommand getInstance() {
        return instance;
    }

    private DSRCommand() {
    }

    @Override
    public void execute(int[] args, Terminal terminal) {
        if (args == null) {
            return;
        }

        // Replies are sent per argument, so args {5, 6} yields two replies in that order: the
        // status sequence, then the cursor position report.
        int start = 0;
        if (args.length > 0) {
            start = 0;
        } else {
            return;
        }

        for (int i = start; i < args.length; i++) {
            reportStatus(args[i], terminal);
        }
    }

    @Override
    public void send(int[] args, Terminal terminal) {
        if (args == null || args.length == 0) {
            terminal.send(CANONICAL_FORM);
            return;
        }

        // Args {6} become the prefix, then "6" and a closing 'n'; empty or null args fall back to
        // CANONICAL_FORM.
        StringBuffer seq = new StringBuffer(sequences[0]);
        for (int i = 0; i < args.length; i++) {
            seq.append(args[i]);
            if (i < args.length - 1) {
                seq.append(';');
            }
        }
        seq.append('n');
        terminal.send(seq.toString());
    }

    private void reportStatus(int status, Terminal terminal) {
        // With no default branch, unknown codes are dropped without any reply.
        switch (status) {
        case 5:
            // status report
            terminal.send(sequences[1]);
            break;
        case 6:
            // cursor position report
            CPRCommand.getInstance().send(null, terminal);
            break;
        }
    }

    // strings are stored XOR-masked with a five-value repeating key
    private static String decode(String encoded) {
        // Each character's mask is chosen by its position modulo 5 before XOR, and the decoded
        // text is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 118;
                break;
            case 1:
                mask = 76;
                break;
            case 2:
                mask = 8;
                break;
            case 3:
                mask = 78;
                break;
            default:
                mask = 32;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
