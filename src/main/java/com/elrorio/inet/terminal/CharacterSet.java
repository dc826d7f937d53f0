package com.elrorio.inet.terminal;

/**
 * Character set of the terminal: maps each character received to the one that is shown.
 */
public interface CharacterSet {

    /**
     * Called with each character received; returns the character to show in its place.
     */
    char encode(char ch);
}
