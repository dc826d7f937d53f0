/*
 * Replaces placeholders by feeding the text one character at a time through two states that pass
 * control back and forth. A TextState handles plain text, and a placeholder state resolves names
 * from a map or indexes from an argument array. The short overloads use braces as delimiters.
 */
package com.elrorio.util;

import java.util.Map;

public class Placeholders {

    public static String substitute(String text, char opening, char closing, Map<String, String> map) {
        return run(text, new TextState(opening), new MapPlaceholderState(opening, closing, map));
    }

    public static String substitute(String text, char opening, char closing, Object[] arguments) {
        return run(text, new TextState(opening), new ArgumentPlaceholderState(opening, closing, arguments));
    }

    public static String substitute(String text, Object... arguments) {
        return substitute(text, '{', '}', arguments);
    }

    public static String substitute(String text, Map<String, String> map) {
        return substitute(text, '{', '}', map);
    }

    public static String run(String text, ParseState firstState, ParseState secondState) {
        // The flag is read once before the loop. When it is nonzero, only the first character is
        // processed.
        int flag = Config.flag;
        // the two states hand control to each other
        firstState.setNext(secondState);
        secondState.setNext(firstState);
        ParseState parseState = firstState;
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = text.length(); i < length; i++) {
            char ch = text.charAt(i);
            // Each accept returns the state for the next character. A placeholder still open at
            // the end of the text contributes nothing, because its name sits only in the state's
            // own buffer.
            parseState = parseState.accept(ch, sb);
            if (flag != 0) {
                break;
            }
        }
        return sb.toString();
    }

    private Placeholders() {
    }
}
