/*
 * Checked exception that carries the CommandHandler it concerns; DefaultContext.execute throws it
 * when a handler fails. wrap reuses an existing ContextException rather than nesting a new one
 * inside it, and toString puts the handler before the standard exception text.
 */
package com.elrorio.util.error;

/**
 * Exception raised while executing a {@link CommandHandler}; carries the handler it concerns.
 */
public class ContextException extends Exception {

    public final CommandHandler context;
    /**
     * Text pieces for toString, filled once by the static initializer below.
     */
    private static final String[] STRINGS;

    static {
        // Decodes the string table
        String[] encoded = {"", ""};
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask depends on the character's position modulo five, so the same five masks
                // repeat in order along the string; each result is interned.
                switch (i % 5) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 8;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    /**
     * If cause is already a ContextException it is returned as is and keeps its own handler, so
     * repeated wrapping up a call chain adds no layers; otherwise a new exception is built for
     * context.
     */
    public static ContextException wrap(CommandHandler context, Throwable cause) {
        return HandledErrorBase.IS_DEBUG || cause instanceof ContextException ? (ContextException)cause :
               new ContextException(context, cause);
    }

    public ContextException(CommandHandler context) {
        this.context = context;
    }

    public ContextException(CommandHandler context, String message) {
        super(message);
        this.context = context;
    }

    public ContextException(CommandHandler context, String message, Throwable cause) {
        super(message, cause);
        this.context = context;
    }

    public ContextException(CommandHandler context, Throwable cause) {
        // Uses the cause's message, or cause.toString() when that message is null; a null cause
        // throws NullPointerException here.
        this(context, cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
    }

    @Override public String toString( ) {
        // Joins the two table pieces around the handler's toString, then appends Throwable's own
        // text, which is the class name plus any message.
        return STRINGS[0] + context + STRINGS[1] + super.toString();
    }
}
