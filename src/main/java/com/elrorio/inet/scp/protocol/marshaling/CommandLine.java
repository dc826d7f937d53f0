/*
 * Holds one parsed or to-be-rendered SCP command line: a path plus an ordered option list.
 * CommandLineFormat.parse fills it from text, and CommandFormat.toCommandLine fills it from a
 * Command. The varargs constructor drops null options, so callers can pass options conditionally.
 * The list constructor keeps the list reference as given, so later changes to that list show
 * through.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import java.util.ArrayList;
import java.util.List;

public class CommandLine {

    public final String path;
    public final List<CommandOption> options;

    public CommandLine(String path, CommandOption... options) {
        // Goes through asList, so a call such as (path, READ, null) stores only [READ].
        this(path, asList(options));
    }

    public CommandLine(String path, List<CommandOption> options) {
        this.path = path;
        this.options = options;
    }

    /**
     * Builds a new ArrayList sized to the argument count and skips null entries. Duplicates are
     * kept, and an empty argument list gives an empty list.
     */
    public static List<CommandOption> asList(CommandOption... options) {
        List<CommandOption> optionList = new ArrayList<CommandOption>(options.length);
        for (CommandOption option : options) {
            if (option != null) {
                optionList.add(option);
            }
        }
        return optionList;
    }

    public boolean contains(CommandOption option) {
        // A plain List.contains scan, so repeated options have no effect on the answer.
        return options.contains(option);
    }

    @Override
    public String toString() {
        // The path is wrapped in single quotes and followed by the list's own toString; this is
        // the text used in CommandFormat's error messages.
        return lineStrings[0] + path + '\'' + lineStrings[1]
               + options + '}';
    }

    // Decodes an XOR-obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] lineStrings = { decode(""), decode("") };

}
