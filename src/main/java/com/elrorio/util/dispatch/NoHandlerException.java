/*
 * Exception raised when no handler is found for a message type and request pair, carrying both so
 * callers and toString can report them.
 */
package com.elrorio.util.dispatch;

public class NoHandlerException extends DispatchException {

    /**
     * Both fields are set once by the constructor without checks, so either may be null.
     */
    public final MessageType type;
    public final Request request;
    private static final long serialVersionUID = -6255221772712405447L;
    private static final String[] strings;

    public NoHandlerException(MessageType type, Request request) {
        this.type = type;
        this.request = request;
    }

    @Override
    public String toString() {
        // Interleaves the two stored text pieces with the type and request through string
        // concatenation, so a null field is rendered as null.
        return strings[1] + type + strings[0] + request;
    }

    static {
        strings = new String[]{decode(""), decode("")};
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 35;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 104;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
