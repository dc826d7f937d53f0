package com.elrorio.util;

/**
 * Quote handling of command line arguments.
 */
public final class Quoting {

    /** Strips the opening and closing quotes when the text is enclosed in both, else returns it as it is. */
    public static String unquote(String text, String opening, String closing) {
        // The length check keeps one quote from counting as both opening and closing. For text ",
        // substring(1, 0) would throw.
        if (text.length() >= opening.length() + closing.length() && text.startsWith(opening) && text.endsWith(closing)) {
            return text.substring(opening.length(), text.length() - closing.length());
        }
        return text;
    }

    private Quoting() {
    }
}
