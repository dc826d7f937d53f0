package com.elrorio.inet.scp.protocol.marshaling;

/**
 * The options of the scp command line that start a transfer on the remote side.
 */
public enum CommandOption {

    READ('f'),
    WRITE('t'),
    RECURSIVE('r'),
    TARGET_DIRECTORY('d'),
    PRESERVE_FILE_ATTRIBUTES('p');

    public final char value;

    CommandOption(char value) {
        this.value = value;
    }

    /**
     * Linear search over the options; an unknown letter throws IllegalArgumentException instead of
     * returning null.
     */
    public static CommandOption optionFor(char value) {
        for (CommandOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        throw new IllegalArgumentException("Unknown scp option: " + value);
    }
}
