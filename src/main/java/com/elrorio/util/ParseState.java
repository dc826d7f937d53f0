package com.elrorio.util;

/**
 * One state of the {@link Placeholders} parser: takes a character, writes output and returns the state for the
 * next character.
 */
public interface ParseState {

    /**
     * Returns this to stay in the same state, as TextState does for plain text.
     */
    ParseState accept(char ch, StringBuffer sb);

    void setNext(ParseState next);
}
