/*
 * ContextException built from a handler alone, so it has no message and no cause. Its toString
 * puts a fixed prefix in front of the inherited text.
 */
package com.elrorio.util.error;

public class PrefixedException extends ContextException {

    /**
     * Built once by the static initializer below and shared by every instance.
     */
    private static final String PREFIX;

    static {
        // Decodes the prefix string
        char[] chars = "".toCharArray();
        // Each character is XORed with a mask picked by its position modulo five, then the string
        // is interned.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 71;
                    break;
                case 1:
                    mask = 44;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 8;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        PREFIX = new String(chars).intern();
    }

    public PrefixedException(CommandHandler context) {
        super(context);
    }

    @Override
    public String toString() {
        // The inherited text already holds the handler and the exception text, so this only adds
        // the prefix in front.
        return PREFIX + super.toString();
    }
}
