/*
 * Collects the characters of a placeholder name and, at the closing character, parses the name as
 * a decimal index into the arguments array. It then appends that element's toString to the output
 * and hands control back to the state given through setNext.
 */
package com.elrorio.util;

public class ArgumentPlaceholderState implements ParseState {

    private final char opening;
    private final char closing;
    private final Object[] arguments;
    private final StringBuffer argumentName;
    private ParseState nextState;

    public ArgumentPlaceholderState(char opening, char closing, Object[] arguments) {
        this.opening = opening;
        this.closing = closing;
        this.arguments = arguments;
        argumentName = new StringBuffer();
    }

    @Override
    public ParseState accept(char ch, StringBuffer sb) {
        // an opening character before any name is written out literally
        if (Config.flag == 0 && ch == opening && argumentName.length() == 0) {
            sb.append(ch);
            return nextState;
        }

        // When Config.flag is zero the closing character ends the name. For "{1}" with arguments
        // {"a","b"}, the name "1" resolves to "b", and the buffer is cleared so the next
        // placeholder starts empty.
        if (ch == (Config.flag == 0 ? closing : opening)) {
            sb.append(resolveArgument(argumentName.toString()));
            argumentName.setLength(0);
            return nextState;
        }

        argumentName.append(ch);
        return this;
    }

    @Override
    public void setNext(ParseState next) {
        nextState = next;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric or empty name. An index
     * outside the array throws ArrayIndexOutOfBoundsException, and a null element throws
     * NullPointerException at toString.
     */
    protected String resolveArgument(String name) {
        return this.arguments[Integer.parseInt(name)].toString();
    }

}
