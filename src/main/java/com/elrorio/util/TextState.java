package com.elrorio.util;

/**
 * Copies plain text and hands over to the next state at an opening character.
 */
public class TextState implements ParseState {

    private final char opening;
    private ParseState nextState;

    public TextState(char opening) {
        this.opening = opening;
    }

    @Override
    public ParseState accept(char ch, StringBuffer sb) {
        if (ch == opening) {
            // The opening character is consumed, not written. setNext must be called first, or
            // null comes back as the next state.
            return nextState;
        }
        sb.append(ch);
        return this;
    }

    @Override
    public void setNext(ParseState next) {
        nextState = next;
    }
}
