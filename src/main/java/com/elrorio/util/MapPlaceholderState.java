/*
 * Collects a placeholder name up to the closing character, looks it up in a string map and appends
 * the result, then hands control back to the state given through setNext. When Config.flag is
 * zero, a name missing from the map is written as the bare name.
 */
package com.elrorio.util;

import java.util.Map;

public class MapPlaceholderState implements ParseState {

    private final char opening;
    private final char closing;
    private final Map<String, String> map;
    private final StringBuffer argumentName;
    private ParseState nextState;

    public MapPlaceholderState(char opening, char closing, Map<String, String> map) {
        this.opening = opening;
        this.closing = closing;
        this.map = map;
        argumentName = new StringBuffer();
    }

    @Override
    public ParseState accept(char ch, StringBuffer sb) {
        // an opening character before any name is written out literally
        if (Config.flag == 0 && ch == opening && argumentName.length() == 0) {
            sb.append(ch);
            return nextState;
        }

        // With map {user=ann}, "{user}" gives "ann". With Config.flag zero and no key x, "{x}"
        // gives "x" without its braces.
        if (ch == (Config.flag == 0 ? closing : opening)) {
            sb.append(resolveKey(argumentName.toString()));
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

    protected String resolveKey(String key) {
        String value = map.get(key);
        return Config.flag == 0 ? (value != null ? value : key) : value;
    }

}
